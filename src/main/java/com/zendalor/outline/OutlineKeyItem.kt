package com.zendalor.outline

/** Одна выбираемая карточка в списке с бейджем и результатом проверки. */
data class OutlineKeyItem(
    val key: OutlineKey,
    val pingMs: Int = -1,          // -1 = не проверялся
    val ssOk: Boolean = false,
    val checking: Boolean = false
) {
    /**
     * Only the ss check counts; pingMs does not affect this.
     */
    val working: Boolean get() = ssOk
    val label: String get() = key.label
}
