package com.zendalor.core

import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Typed Kotlin facade over the JNI surface.
 */
object NativeBridge {
    private const val TAG = "NativeBridge"
    private const val STOP_TIMEOUT_MS = 2_000L

    private val engine = EngineNative()
    @Volatile private var lastTunFd: Int = -1

    // ---- engine ----
    fun startEngine(args: Array<String>): Int = engine.startProxy(args)
    fun stopEngine(): Int = engine.stopProxy()

    /** Force-close the engine; returns -1 if the native call fails. */
    fun forceCloseEngine(): Int = runCatching { engine.jniForceClose() }.getOrDefault(-1)

    // ---- tunnel ----
    /** Start the tun bridge on the given tun file descriptor. */
    fun startTunnel(configPath: String, tunFd: Int) {
        // Recorded before the native start, so it is set even if the start call throws.
        lastTunFd = tunFd
        TunnelNative.TProxyStartService(configPath, tunFd)
    }

    /**
     * Stop tun2sock. Runs TProxyStopService on a `mvibe-tproxy-stop` thread
     * and waits at most [STOP_TIMEOUT_MS] for it to finish.
     */
    fun stopTunnel() {
        // The native stop runs on its own thread, so a hung stop blocks the caller at most
        // STOP_TIMEOUT_MS.
        val latch = CountDownLatch(1)
        val t = Thread({
            try {
                TunnelNative.TProxyStopService()
            } catch (e: Exception) {
                Log.w(TAG, "TProxyStopService: ${e.message}")
            } finally {
                latch.countDown()
            }
        }, "mvibe-tproxy-stop")
        t.start()
        try {
            // After a timeout the stop thread keeps running in the background.
            if (!latch.await(STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "tun stop timed out after ${STOP_TIMEOUT_MS}ms")
            }
        } catch (e: InterruptedException) {
            Log.w(TAG, "tun stop interrupted")
        }
        // Reset even after a timeout or interruption.
        lastTunFd = -1
    }

    fun tunnelStats(): TunnelStats? = TunnelStats.read()
}
