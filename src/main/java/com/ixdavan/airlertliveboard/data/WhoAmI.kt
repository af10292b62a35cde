/*
 * Immutable record of a boolean ok flag and four string fields.
 */
package com.ixdavan.airlertliveboard.data

data class WhoAmI(
    val ok: Boolean,
    val keyId: String,
    val label: String,
    val username: String,
    val role: String,
)
