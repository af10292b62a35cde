/*
 * Stores a list of LiveMessage rows plus a label in app-private SharedPreferences as one JSON
 * string, and rebuilds them on request. save writes the rows, a wall-clock timestamp and the label
 * in one edit. load reads them back and returns null when the data is absent, has no timestamp, is
 * empty or cannot be parsed. Nothing is held in memory, so each load re-reads the preferences.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object MessageFeedCache {
    private const val PREFS = "airlert_simple_feed_cache"
    private const val KEY_JSON = "messages_json"
    private const val KEY_SAVED_AT = "saved_at_ms"
    private const val KEY_LABEL = "subtitle_label"
    private const val MAX_ROWS = 200

    data class Snapshot(
        val messages: List<LiveMessage>,
        val savedAtMs: Long,
        val label: String,
    )

    fun save(context: Context, messages: List<LiveMessage>, label: String) {
        val arr = JSONArray()
        /**
         * Only the first MAX_ROWS entries are written, so a list of 250 is stored as its first
         * 200.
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
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so a load right after save sees the new values.
         */
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_JSON, arr.toString())
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .putString(KEY_LABEL, label)
            .apply()
    }

    fun load(context: Context): Snapshot? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_JSON, null) ?: return null
        val savedAt = prefs.getLong(KEY_SAVED_AT, 0L)
        // A stored array without a positive timestamp still counts as no cache.
        if (savedAt <= 0L) return null
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<LiveMessage>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, and a missing key becomes an empty
                // string through optString.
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
            // Saving an empty list therefore reads back as null, not as an empty Snapshot.
            if (out.isEmpty()) return null
            val label = prefs.getString(KEY_LABEL, "") ?: ""
            Snapshot(out, savedAt, label)
        } catch (_: Exception) {
            null
        }
    }
}
