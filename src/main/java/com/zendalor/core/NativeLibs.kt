package com.zendalor.core

/**
 * Single entry point for loading the native libs.
 * Call [ensureLoaded] before any JNI use; repeated calls are no-ops.
 */
object NativeLibs {
    @Volatile private var loaded = false

    @Synchronized
    fun ensureLoaded() {
        // The flag is set only after both loads succeed, so a failed load is retried on the next
        // call.
        if (loaded) return
        System.loadLibrary("mvibe_engine")
        System.loadLibrary("mvibe_tunnel")
        loaded = true
    }
}
