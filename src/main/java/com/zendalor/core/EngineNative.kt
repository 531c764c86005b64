/*
 * Thin JNI bridge to a native proxy engine; constructing an instance loads the native libraries
 * before any external call can run.
 */
package com.zendalor.core

/**
 * JNI-мост к нативному прокси-движку.
 */
class EngineNative {

    init {
        NativeLibs.ensureLoaded()
    }

    fun startProxy(args: Array<String>): Int = jniStartProxy(args)
    fun stopProxy(): Int = jniStopProxy()

    private external fun jniStartProxy(args: Array<String>): Int
    private external fun jniStopProxy(): Int
    external fun jniForceClose(): Int
}
