/*
 * Lists the kinds of server section: free, subscription and paid.
 */
package com.zendalor.outline

enum class SectionKind {
    FREE,
    SUBSCRIPTION,
    PAID,
}
