package com.ixdavan.airlertliveboard.data

/**
 * Diagnostic snapshot of the key, connection and device state,
 * in a form that's easy to format as text.
 */
data class DiagSnapshot(
    // key / connection status
    val connection: String,
    val needsRotate: Boolean,
    val needsReconnect: Boolean,
    // active device
    val keyId: String,
    val label: String,
    val status: String,
    val createdAt: String,
    val rotatedAt: String,
    val expiresAt: String,
    val rotateDueAt: String,
    val supportEmail: String,
    val username: String,
    // device
    val apkVersion: String,
    val androidRelease: String,
    val deviceModel: String,
    // hardware/stats
    val batteryPct: Int?,
    val charging: Boolean?,
    val bgOk: Boolean?,
    val lastHeartbeat: String,
    val pollOk: Int,
    val pollFail: Int,
    val lastError: String,
    // recent events
    val recentEvents: List<String>
)
