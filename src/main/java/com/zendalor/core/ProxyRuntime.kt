/*
 * Runs the native engine on a dedicated thread and treats start as successful only once the local
 * proxy port accepts a TCP connection. Before launching, start force-stops any previous engine,
 * binds the underlying network and builds arguments from the stored host and port. start and stop
 * are synchronized on the object, and the stopping flag stops a nested stop from running while one
 * is in progress.
 */
package com.zendalor.core

import android.content.Context
import android.util.Log
import com.zendalor.data.SettingsStore
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the native proxy engine on its own thread. */
object ProxyRuntime {
    private const val TAG = "MvibeProxy"

    @Volatile
    private var thread: Thread? = null
    /**
     * Reset in finally, so later stops still work after a failed one.
     */
    private val stopping = AtomicBoolean(false)

    @Volatile
    var running: Boolean = false
        private set

    @Synchronized
    fun start(context: Context, cmd: String, timeoutMs: Long = 5000): Boolean {
        stop(force = true)
        NetworkBinder.bindUnderlying(context.applicationContext)

        val host = SettingsStore.proxyHost(context)
        val port = SettingsStore.proxyPort(context)
        val args = ArgsBuilder.build(context, host, port, cmd)

        var startError: Throwable? = null
        // Counted down at the top of the thread body, so the 500 ms await only confirms that the
        // thread began, not that the engine is ready.
        val started = CountDownLatch(1)

        // `running` is set by this thread and cleared when startEngine returns or throws, unless a
        // restart has put a newer engine thread in place.
        Thread({
            try {
                started.countDown()
                running = true
                Log.d(TAG, "engine: ${args.joinToString(" ")}")
                NativeBridge.startEngine(args)
            } catch (e: Throwable) {
                startError = e
                started.countDown()
                Log.e(TAG, "engine crash", e)
            } finally {
                if (thread === Thread.currentThread()) running = false
            }
        }, "mvibe-engine").also { thread = it }.start()

        if (!started.await(500, TimeUnit.MILLISECONDS)) return false
        // Catches only failures that happen before this check; a later crash shows up as the
        // thread dying during waitPort.
        if (startError != null) return false

        // A non-numeric port falls back to 1080. Readiness means the port accepts a TCP connection
        // before the timeout, while the engine thread still runs.
        return waitPort(host, port.toIntOrNull() ?: 1080, timeoutMs)
    }

    @Synchronized
    fun stop(force: Boolean = false) {
        // With no engine thread there is nothing to stop, and the flag stays untouched.
        val t = thread ?: return
        if (!stopping.compareAndSet(false, true)) return
        var fatal: Throwable? = null
        try {
            if (force) {
                // start uses the forced path for restarts; a normal stop falls back to forced
                // close if stopEngine throws an Exception.
                NativeBridge.forceCloseEngine()
            } else {
                NativeBridge.stopEngine()
            }
        } catch (_: Exception) {
            runCatching { NativeBridge.forceCloseEngine() }
        } catch (e: Throwable) {
            // Non-Exception throwables are held so the cleanup in finally still runs, then
            // rethrown to the caller.
            fatal = e
        } finally {
            t.interrupt()
            // The join is bounded at 120 ms when forced and 350 ms otherwise, and the fields are
            // cleared even if the thread is still alive.
            t.join(if (force) 120 else 350)
            thread = null
            running = false
            stopping.set(false)
        }
        fatal?.let { throw it }
    }

    private fun waitPort(host: String, port: Int, deadlineMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + deadlineMs
        // Polling ends once the engine thread has died, so a crashed engine fails without waiting
        // out the full timeout.
        while (System.currentTimeMillis() < deadline && thread?.isAlive == true) {
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 120)
                    return true
                }
            } catch (_: Exception) {
            }
            Thread.sleep(30)
        }
        return false
    }
}
