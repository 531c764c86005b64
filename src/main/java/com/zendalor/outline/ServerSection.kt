/*
 * Groups a list of keys under an id, title, kind and optional subtitle.
 */
package com.zendalor.outline

data class ServerSection(
    val id: String,
    val title: String,
    val keys: List<OutlineKey>,
    val kind: SectionKind,
    val subtitle: String? = null,
)
