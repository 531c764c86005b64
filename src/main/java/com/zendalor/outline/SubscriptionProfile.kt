package com.zendalor.outline

/**
 * A saved subscription URL together with the keys it last provided.
 */
data class SubscriptionProfile(
    val id: String,
    val title: String,
    val url: String = "",
    val paid: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
    val expireAt: Long? = null,
    val rawKeys: List<String> = emptyList(),
)
