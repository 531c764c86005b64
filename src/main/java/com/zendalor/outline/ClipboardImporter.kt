/*
 * Reads the first clipboard item as text and sorts it into a proxy key, an http(s) subscription
 * link or nothing. It then stores the item through FreeKeyStore or SubscriptionStore. peek only
 * classifies. importText classifies and then dispatches to importProxy or importSubscriptionUrl,
 * which return a Result with the stored key or profile, or null when the input is rejected.
 */
package com.zendalor.outline

import android.content.ClipboardManager
import android.content.Context

/** Чтение клипборда и импорт ключей/подписок. */
object ClipboardImporter {

    data class Result(
        val kind: Kind,
        val text: String,
        val key: OutlineKey? = null,
        val profile: SubscriptionProfile? = null
    ) {
        /**
         * NONE covers an empty or unreadable clipboard (with text "") and text that is neither a
         * parsable key nor an http(s) link.
         */
        enum class Kind { PROXY_KEY, SUBSCRIPTION_URL, NONE }
    }

    /** Считать клипборд и распознать тип содержимого. */
    @Suppress("SwallowedException")
    fun peek(context: Context): Result {
        val text = readClip(context) ?: return Result(Result.Kind.NONE, "")
        return classify(text)
    }

    /** Вставить прокси-ключ из клипа в нужную корзину. */
    fun importProxy(context: Context, url: String, target: ImportTarget): Result? {
        val trimmed = url.trim()
        // Rejected input returns null before anything is written to storage.
        if (!ProxyKeyParser.canParse(trimmed)) return null
        val key = when (target) {
            ImportTarget.FREE -> {
                FreeKeyStore.add(context, trimmed)
                // The key is found again by raw URL after the add. add skips duplicates, so a URL
                // already in the list still returns its stored entry. The key can be null if no
                // loaded entry matches.
                FreeKeyStore.load(context).firstOrNull { it.rawUrl == trimmed }
            }
            ImportTarget.SUBSCRIPTION ->
                SubscriptionStore.importProxyUrl(context, trimmed, "Подписка", false)
        }
        return Result(Result.Kind.PROXY_KEY, trimmed, key = key)
    }

    /** Импортировать ссылку подписки (ручной импорт = не «платная»). */
    fun importSubscriptionUrl(
        context: Context,
        url: String,
        paid: Boolean = false
    ): Result? {
        // A null from the store is passed straight through as a null result.
        val profile = SubscriptionStore.importSubscriptionUrl(context, url, paid)
            ?: return null
        return Result(Result.Kind.SUBSCRIPTION_URL, url, profile = profile)
    }

    /** Авто-импорт из произвольного текста. */
    fun importText(
        context: Context,
        text: String,
        target: ImportTarget? = null
    ): Result? {
        val trimmed = text.trim()
        return when (classify(trimmed).kind) {
            Result.Kind.PROXY_KEY -> importProxy(
                context,
                trimmed,
                target = target ?: ImportTarget.SUBSCRIPTION
            )
            Result.Kind.SUBSCRIPTION_URL ->
                importSubscriptionUrl(context, trimmed)
            Result.Kind.NONE -> null
        }
    }

    private fun classify(text: String): Result {
        val trimmed = text.trim()
        return when {
            ProxyKeyParser.canParse(trimmed) ->
                Result(Result.Kind.PROXY_KEY, trimmed)
            !trimmed.startsWith("http://", ignoreCase = true) &&
                !trimmed.startsWith("https://", ignoreCase = true) ->
                Result(Result.Kind.NONE, trimmed)
            else -> Result(Result.Kind.SUBSCRIPTION_URL, trimmed)
        }
    }

    @Suppress("SwallowedException")
    private fun readClip(context: Context): String? {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
            as? ClipboardManager ?: return null
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // Only item 0 is read. Whitespace-only text becomes null, so peek reports NONE.
        val text = clip.getItemAt(0).coerceToText(context)?.toString()?.trim()
        return text?.takeIf { it.isNotEmpty() }
    }
}
