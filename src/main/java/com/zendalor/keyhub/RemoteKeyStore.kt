/*
 * Caches the latest catalog as indented JSON under filesDir/keyhub and turns its entries into
 * OutlineKey objects.
 */
package com.zendalor.keyhub

import android.content.Context
import com.zendalor.outline.KeySource
import com.zendalor.outline.OutlineKey
import com.zendalor.outline.ProxyKeyParser
import java.io.File

object RemoteKeyStore {
    private const val CACHE_FILE = "remote_catalog_cache.json"

    /**
     * mkdirs runs on every access, so the directory exists before any read or write.
     */
    private fun cacheFile(context: Context) = File(context.filesDir, "keyhub").apply { mkdirs() }
        .resolve(CACHE_FILE)

    fun save(context: Context, catalog: KeyCatalogDto) {
        cacheFile(context).writeText(catalog.toJson().toString(2))
    }

    fun load(context: Context): KeyCatalogDto {
        val f = cacheFile(context)
        if (!f.exists()) return KeyCatalogDto()
        // A missing or unreadable cache yields an empty default catalog. The cache is parsed
        // without any signature check.
        return runCatching { KeyCatalogDto.fromJson(f.readText()) }.getOrElse { KeyCatalogDto() }
    }

    fun keys(context: Context): List<OutlineKey> =
        load(context).keys.mapNotNull {
            // Entries that ProxyKeyParser rejects are dropped without notice, so the result can be
            // shorter than the cached list.
            runCatching {
                ProxyKeyParser.parse(it.id, it.url, it.label, KeySource.REMOTE_MVIBE)
            }.getOrNull()
        }
}
