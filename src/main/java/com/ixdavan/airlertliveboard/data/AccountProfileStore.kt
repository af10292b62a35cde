package com.ixdavan.airlertliveboard.data

import android.content.Context

/**
 * Persists the signed-in account identity for display.
 */
object AccountProfileStore {
    /**
     * All fields live in one private preferences file, so save and load must use the same key
     * names or stored profiles stop being found.
     */
    private const val PREFS = "airlert_account_profile"
    private const val KEY_USERNAME = "username"
    private const val KEY_ROLE = "role"
    private const val KEY_LABEL = "label"
    private const val KEY_KEY_ID = "key_id"
    private const val KEY_SAVED_AT = "saved_at_ms"

    data class Profile(
        val username: String,
        val role: String,
        val label: String,
        val keyId: String,
        val savedAtMs: Long,
    )

    /**
     * Each value is trimmed before storing, and the save time is taken from the clock here rather
     * than passed in.
     */
    fun save(context: Context, username: String, role: String, label: String, keyId: String) {
        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background.
         */
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USERNAME, username.trim())
            .putString(KEY_ROLE, role.trim())
            .putString(KEY_LABEL, label.trim())
            .putString(KEY_KEY_ID, keyId.trim())
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun load(context: Context): Profile? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val username = p.getString(KEY_USERNAME, null)?.trim().orEmpty()
        val keyId = p.getString(KEY_KEY_ID, null)?.trim().orEmpty()
        // A profile exists if either the username or the key id is non-blank, so a stored role or
        // label alone gives null.
        if (username.isBlank() && keyId.isBlank()) return null
        // savedAtMs falls back to 0 when no time was stored.
        return Profile(
            username = username,
            role = p.getString(KEY_ROLE, null)?.trim().orEmpty(),
            label = p.getString(KEY_LABEL, null)?.trim().orEmpty(),
            keyId = keyId,
            savedAtMs = p.getLong(KEY_SAVED_AT, 0L),
        )
    }

    fun displayLine(context: Context): String {
        val profile = load(context) ?: return "Account unknown — open Settings when online"
        // For example, a blank username, label "Kiosk" and blank role give "Signed in as Kiosk ·
        // user".
        val name = profile.username.ifBlank { profile.label.ifBlank { profile.keyId } }
        val role = profile.role.ifBlank { "user" }
        return "Signed in as $name · $role"
    }
}
