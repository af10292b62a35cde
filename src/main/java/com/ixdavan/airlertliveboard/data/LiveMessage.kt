/*
 * Immutable record of seven string fields that both JSON caches store and restore.
 */
package com.ixdavan.airlertliveboard.data

data class LiveMessage(
    val id: String,
    val hubName: String,
    val message: String,
    val severity: String,
    val location: String,
    val createdAt: String,
    val outboundStatus: String,
)
