package com.zendalor.service

/**
 * States of the tunnel, as held by [StatusBus].
 */
enum class VpnState { OFF, CONNECTING, ON, PAUSED, DISCONNECTING, ERROR }
