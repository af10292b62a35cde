/*
 * Stores up to 120 LiveMessage rows as one JSON string in app-private SharedPreferences, together
 * with a save timestamp, and rebuilds them on request. It works like MessageFeedCache but keeps no
 * label and uses a separate preferences file, so the two caches cannot overwrite each other's
 * keys. load returns null rather than throwing when the data is missing, has no timestamp, is
 * malformed or yields no rows.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OutboundLogCache {
    private const val PREFS = "airlert_outbound_log_cache"
    private const val KEY_JSON = "logs_json"
    private const val KEY_SAVED_AT = "saved_at_ms"
    private const val MAX_ROWS = 120

    data class Snapshot(val messages: List<LiveMessage>, val savedAtMs: Long)

    fun save(context: Context, messages: List<LiveMessage>) {
        val arr = JSONArray()
        /**
         * Rows past MAX_ROWS are dropped, so the order of the input list decides which 120
         * survive.
         */
        messages.take(MAX_ROWS).forEach { m ->
            arr.put(
                JSONObject()
                    .put("id", m.id)
                    .put("hubName", m.hubName)
                    .put("message", m.message)
                    .put("severity", m.severity)
                    .put("location", m.location)
                    .put("createdAt", m.createdAt)
                    .put("outboundStatus", m.outboundStatus)
            )
        }
        /**
         * The JSON and its timestamp go into one apply(), so a later load finds either both or
         * neither.
         */
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_JSON, arr.toString())
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun load(context: Context): Snapshot? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_JSON, null) ?: return null
        val savedAt = prefs.getLong(KEY_SAVED_AT, 0L)
        // Zero or a negative timestamp means the cache is treated as absent.
        if (savedAt <= 0L) return null
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<LiveMessage>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    LiveMessage(
                        id = o.optString("id"),
                        hubName = o.optString("hubName"),
                        message = o.optString("message"),
                        severity = o.optString("severity"),
                        location = o.optString("location"),
                        createdAt = o.optString("createdAt"),
                        outboundStatus = o.optString("outboundStatus"),
                    )
                )
            }
            // Non-object entries were skipped above, so an array that held only those also yields
            // null.
            if (out.isEmpty()) null else Snapshot(out, savedAt)
        } catch (_: Exception) {
            null
        }
    }
}
