/*
 * Builds the server list in a fixed order: a free section of catalog keys minus hidden ones, then
 * a subscription section of keys from non-paid profiles. allKeys and byId rebuild these sections,
 * calling the stores again, on every call.
 */
package com.zendalor.outline

import android.content.Context
import com.zendalor.R

object ServerRegistry {

    const val SECTION_FREE_ID = "free_mvibe"
    const val SECTION_SUBSCRIPTION_ID = "subscription"
    const val SECTION_PAID_ID = "paid_mvibe"

    fun sections(context: Context): List<ServerSection> {
        val out = mutableListOf<ServerSection>()
        val freeKeys = HiddenBuiltinStore.filter(
            context,
            OutlineKeyCatalog.freeKeys(context),
        )
        out += ServerSection(
            id = SECTION_FREE_ID,
            title = OutlineKeyCatalog.FREE_SECTION_TITLE,
            keys = freeKeys,
            kind = SectionKind.FREE,
        )
        // Paid profiles are left out, and keys keep the profile order.
        val subProfiles = SubscriptionStore.profiles(context).filter { !it.paid }
        val subKeys = subProfiles.flatMap(SubscriptionStore::keysFromProfile)
        out += ServerSection(
            id = SECTION_SUBSCRIPTION_ID,
            title = context.getString(R.string.outline_show_subscription),
            keys = subKeys,
            kind = SectionKind.SUBSCRIPTION,
            subtitle = context.getString(R.string.outline_section_subscription_subtitle),
        )
        return out
    }

    fun allKeys(context: Context): List<OutlineKey> =
        sections(context).flatMap { it.keys }

    /**
     * The first match wins, so with duplicate ids the key from the free section is returned.
     */
    fun byId(context: Context, id: String): OutlineKey? =
        allKeys(context).firstOrNull { it.id == id }
}
