package com.zendalor.outline

data class OutlineSnapshot(
    val sections: List<OutlineSectionSnapshot>,
    val scanning: Boolean,
    val pinnedKeyId: String?,
) {
    /**
     * Flattens every section's items in section order, recomputed on each access.
     */
    val items: List<OutlineKeyItem>
        get() = sections.flatMap { it.items }
}
