/*
 * Reports which runtime permissions are still missing and turns the newest SMS and call-log
 * entries into LiveMessage rows. Each reader checks its own permission first, then hands a content
 * URI, a projection and a row-mapping lambda to readRows, which queries newest first and maps up
 * to the limit. A missing permission, a null cursor, a missing column or any other exception gives
 * an empty list. SMS and call rows get the ids "sms-…" and "call-…" and an "info" severity.
 */
package com.ixdavan.airlertliveboard.data

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.Telephony
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runtime permissions for notifications and the phone's SMS / call logs, and the offline
 * message centre rows read from those logs. Phone rows carry an outbound status, so they
 * never count as alerts.
 */
object DevicePermissions {

    fun missingForBestExperience(activity: Activity): Array<String> {
        val wanted = ArrayList<String>()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are never
        // asked for it; the order notifications, SMS, call log is the order BackgroundTest
        // expects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        wanted += Manifest.permission.READ_SMS
        wanted += Manifest.permission.READ_CALL_LOG
        // Only permissions not yet granted are returned, so an empty array means everything is
        // granted.
        return wanted.filterNot { granted(activity, it) }.toTypedArray()
    }

    fun recentSmsMessages(context: Context, limit: Int): List<LiveMessage> {
        // The permission is checked before the provider is queried, so without it no rows come
        // back even when the phone has messages.
        if (!granted(context, Manifest.permission.READ_SMS)) return emptyList()
        val projection = arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE)
        // Sorting by date descending makes the first limit rows the newest ones.
        return readRows(context, Telephony.Sms.CONTENT_URI, projection, "${Telephony.Sms.DATE} DESC", limit) { c ->
            LiveMessage(
                id = "sms-" + c.num(Telephony.Sms._ID),
                hubName = c.text(Telephony.Sms.ADDRESS).ifBlank { "SMS" },
                message = c.text(Telephony.Sms.BODY),
                severity = "info",
                location = "",
                createdAt = formatTime(c.num(Telephony.Sms.DATE)),
                outboundStatus = "phone sms",
            )
        }
    }

    fun recentCallMessages(context: Context, limit: Int): List<LiveMessage> {
        if (!granted(context, Manifest.permission.READ_CALL_LOG)) return emptyList()
        val projection = arrayOf(
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE,
        )
        return readRows(context, CallLog.Calls.CONTENT_URI, projection, "${CallLog.Calls.DATE} DESC", limit) { c ->
            val kind = when (c.num(CallLog.Calls.TYPE).toInt()) {
                CallLog.Calls.INCOMING_TYPE -> "Incoming call"
                CallLog.Calls.OUTGOING_TYPE -> "Outgoing call"
                CallLog.Calls.MISSED_TYPE -> "Missed call"
                CallLog.Calls.REJECTED_TYPE -> "Rejected call"
                else -> "Call"
            }
            // A negative duration is clamped to 0; 65 seconds formats as "1m 5s".
            val secs = c.num(CallLog.Calls.DURATION).coerceAtLeast(0L)
            LiveMessage(
                id = "call-" + c.num(CallLog.Calls._ID),
                hubName = c.text(CallLog.Calls.NUMBER).ifBlank { "Call" },
                message = "$kind · ${secs / 60}m ${secs % 60}s",
                severity = "info",
                location = "",
                createdAt = formatTime(c.num(CallLog.Calls.DATE)),
                outboundStatus = "phone call",
            )
        }
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Newest first, at most [limit] rows; any failure gives an empty list. */
    private fun readRows(
        context: Context,
        uri: Uri,
        projection: Array<String>,
        sortOrder: String,
        limit: Int,
        row: (Cursor) -> LiveMessage,
    ): List<LiveMessage> = runCatching {
        val out = ArrayList<LiveMessage>()
        // A null cursor leaves the list empty, and use closes the cursor; the loop stops at limit
        // even when more rows remain, so a limit of 0 or less returns nothing.
        context.contentResolver.query(uri, projection, null, null, sortOrder)?.use { c ->
            while (out.size < limit && c.moveToNext()) out += row(c)
        }
        out
    }.getOrDefault(emptyList())

    /**
     * getColumnIndexOrThrow throws on a missing column, which the runCatching in readRows turns
     * into an empty list; a null string becomes "".
     */
    private fun Cursor.text(column: String): String = getString(getColumnIndexOrThrow(column)).orEmpty()

    private fun Cursor.num(column: String): Long = getLong(getColumnIndexOrThrow(column))

    /**
     * A non-positive timestamp gives an empty string instead of a 1970 date.
     */
    private fun formatTime(ms: Long): String =
        if (ms <= 0L) "" else SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date(ms))
}
