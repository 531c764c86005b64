package com.zendalor.core

object TunnelNative {

    init {
        // Native libraries must be loaded before any external call.
        NativeLibs.ensureLoaded()
    }

    external fun TProxyStartService(configPath: String, tunFd: Int)
    external fun TProxyStopService()
    /**
     * May return null; TunnelStats.read turns that into no stats.
     */
    external fun TProxyGetStats(): LongArray?
}
