package com.zendalor.outline

/**
 * FreeKeyStore also tags user-imported keys FREE_MVIBE, so filter can hide them.
 */
enum class KeySource {
    FREE_MVIBE,      // бесплатные mvibe
    REMOTE_MVIBE,    // платные mvibe
    SUBSCRIPTION,    // подписки, загруженные пользователем
    MVIBE_PAID
}
