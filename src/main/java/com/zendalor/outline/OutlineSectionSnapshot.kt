package com.zendalor.outline

/**
 * Pairs one server section with the key items listed under it.
 */
data class OutlineSectionSnapshot(
    val section: ServerSection,
    val items: List<OutlineKeyItem>,
)
