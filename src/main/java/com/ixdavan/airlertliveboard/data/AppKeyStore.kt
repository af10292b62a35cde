/*
 * Keeps one active key id and secret with its label and username, plus a separate last-used copy
 * and a JSON list of recent accounts, all in one EncryptedSharedPreferences file. The save,
 * saveLabel, saveUsername and rememberPortalUsername methods write the active slots first and then
 * call rememberAccount, which moves that account to the front of the stored list.
 * listSavedAccounts merges that list with the active and last-used slots. switchToSavedAccount
 * copies a chosen entry back into both slot sets. Every write uses apply(), so later reads on the
 * same instance see the new values at once.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted local storage: app key, portal username, last used device key, and recently used accounts.
 */
class AppKeyStore(context: Context) {
    /**
     * Both preference names and values are encrypted, under a master key built with the AES256_GCM
     * scheme.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        FILE_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    data class Credentials(val keyId: String, val secret: String)
    data class LastDevice(val keyId: String, val secret: String, val label: String)

    /**
     * Entries built only from the last-used slots carry an empty username.
     */
    data class SavedAccount(
        val keyId: String,
        val secret: String,
        val label: String,
        val username: String,
    )

    /**
     * Blank strings count as missing, so this agrees with load() returning non-null, which trims
     * before its emptiness check.
     */
    fun hasCredentials(): Boolean =
        !prefs.getString(KEY_ID, null).orEmpty().isBlank() &&
            !prefs.getString(KEY_SECRET, null).orEmpty().isBlank()

    fun load(): Credentials? {
        val id = prefs.getString(KEY_ID, null)?.trim().orEmpty()
        val secret = prefs.getString(KEY_SECRET, null)?.trim().orEmpty()
        if (id.isEmpty() || secret.isEmpty()) return null
        return Credentials(id, secret)
    }

    /**
     * A blank label keeps the stored active label: after saving label "Lobby", save("k1", "s1")
     * still stores "Lobby". The username comes from the active slot, so the account list keeps it
     * too.
     */
    fun save(keyId: String, secret: String, label: String = "") {
        val id = keyId.trim()
        val sec = secret.trim()
        val lbl = label.trim().ifBlank { prefs.getString(KEY_LABEL, null).orEmpty() }
        prefs.edit()
            .putString(KEY_ID, id)
            .putString(KEY_SECRET, sec)
            .putString(KEY_LABEL, lbl)
            .putString(LAST_KEY_ID, id)
            .putString(LAST_KEY_SECRET, sec)
            .putString(LAST_LABEL, lbl)
            .apply()
        rememberAccount(id, sec, lbl, prefs.getString(KEY_USERNAME, null).orEmpty())
    }

    /**
     * A blank label is ignored, and the account list changes only when active credentials exist.
     */
    fun saveLabel(label: String) {
        val lbl = label.trim()
        if (lbl.isEmpty()) return
        prefs.edit().putString(KEY_LABEL, lbl).putString(LAST_LABEL, lbl).apply()
        val creds = load() ?: return
        rememberAccount(creds.keyId, creds.secret, lbl, prefs.getString(KEY_USERNAME, null).orEmpty())
    }

    /**
     * Blank input is ignored, and the account list is updated only while active credentials are
     * present.
     */
    fun saveUsername(username: String) {
        val u = username.trim()
        if (u.isEmpty()) return
        prefs.edit().putString(KEY_USERNAME, u).apply()
        val creds = load() ?: return
        rememberAccount(creds.keyId, creds.secret, loadLabel(), u)
    }

    // Falls back to the last used label when the current one is blank.
    fun loadLabel(): String =
        prefs.getString(KEY_LABEL, null)?.trim().orEmpty()
            .ifBlank { prefs.getString(LAST_LABEL, null)?.trim().orEmpty() }

    fun loadUsername(): String = prefs.getString(KEY_USERNAME, null)?.trim().orEmpty()

    /**
     * clear() does not remove these last-used slots, so this can still return a device after
     * clear().
     */
    fun loadLastDevice(): LastDevice? {
        val id = prefs.getString(LAST_KEY_ID, null)?.trim().orEmpty()
        val secret = prefs.getString(LAST_KEY_SECRET, null)?.trim().orEmpty()
        if (id.isEmpty() || secret.isEmpty()) return null
        val label = prefs.getString(LAST_LABEL, null)?.trim().orEmpty()
        return LastDevice(id, secret, label)
    }

    /**
     * The result starts with the stored list in its newest-first order. The active account goes in
     * front if its key id is missing, and the last device goes at the end if missing. Key ids
     * match ignoring case, and the result is cut to MAX_SAVED_ACCOUNTS. Example: stored [A, B],
     * active C, last D gives [C, A, B, D].
     */
    fun listSavedAccounts(): List<SavedAccount> {
        val out = mutableListOf<SavedAccount>()
        val arr = readAccountsArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("keyId").trim()
            val secret = o.optString("secret").trim()
            if (id.isEmpty() || secret.isEmpty()) continue
            out.add(
                SavedAccount(
                    keyId = id,
                    secret = secret,
                    label = o.optString("label").trim(),
                    username = o.optString("username").trim(),
                ),
            )
        }
        load()?.let { creds ->
            if (out.none { it.keyId.equals(creds.keyId, ignoreCase = true) }) {
                out.add(0, SavedAccount(creds.keyId, creds.secret, loadLabel(), loadUsername()))
            }
        }
        loadLastDevice()?.let { last ->
            if (out.none { it.keyId.equals(last.keyId, ignoreCase = true) }) {
                out.add(SavedAccount(last.keyId, last.secret, last.label, ""))
            }
        }
        return out.take(MAX_SAVED_ACCOUNTS)
    }

    /**
     * Blank keyId or secret writes nothing.
     */
    fun rememberAccount(keyId: String, secret: String, label: String, username: String) {
        val id = keyId.trim()
        val sec = secret.trim()
        if (id.isEmpty() || sec.isEmpty()) return
        val existing = readAccountsArray()
        var mergedUsername = username.trim()
        var mergedLabel = label.trim()
        // A blank label or username falls back to the value of the existing entry with the same
        // key id, so a partial update keeps earlier details.
        for (i in 0 until existing.length()) {
            val o = existing.optJSONObject(i) ?: continue
            if (!o.optString("keyId").trim().equals(id, ignoreCase = true)) continue
            if (mergedUsername.isEmpty()) mergedUsername = o.optString("username").trim()
            if (mergedLabel.isEmpty()) mergedLabel = o.optString("label").trim()
            break
        }
        val next = JSONArray()
        next.put(
            JSONObject()
                .put("keyId", id)
                .put("secret", sec)
                .put("label", mergedLabel)
                .put("username", mergedUsername),
        )
        // The new entry goes first and the others keep their order. Entries with the same id or an
        // empty id are dropped, and copying stops at the cap, so the oldest entries fall off.
        // Example: remembering B over [A, B] gives [B, A].
        for (i in 0 until existing.length()) {
            if (next.length() >= MAX_SAVED_ACCOUNTS) break
            val o = existing.optJSONObject(i) ?: continue
            val oid = o.optString("keyId").trim()
            if (oid.isEmpty() || oid.equals(id, ignoreCase = true)) continue
            next.put(o)
        }
        // If the stored JSON is unreadable, readAccountsArray gives an empty array, so the list is
        // replaced by this one entry.
        prefs.edit().putString(ACCOUNTS_JSON, next.toString()).apply()
    }

    fun rememberPortalUsername(username: String) {
        val u = username.trim()
        if (u.isEmpty()) return
        prefs.edit().putString(KEY_USERNAME, u).apply()
        val creds = load() ?: return
        rememberAccount(creds.keyId, creds.secret, loadLabel(), u)
    }

    /**
     * The first entry in listSavedAccounts order whose username, label or key id equals the input,
     * ignoring case, is chosen, so earlier entries win when labels repeat. The account list itself
     * is not reordered.
     */
    fun switchToSavedAccount(match: String): Boolean {
        val needle = match.trim()
        if (needle.isEmpty()) return false
        val hit = listSavedAccounts().firstOrNull { acct ->
            acct.username.equals(needle, ignoreCase = true) ||
                acct.label.equals(needle, ignoreCase = true) ||
                acct.keyId.equals(needle, ignoreCase = true)
        } ?: return false
        prefs.edit()
            .putString(KEY_ID, hit.keyId)
            .putString(KEY_SECRET, hit.secret)
            .putString(KEY_LABEL, hit.label)
            .putString(KEY_USERNAME, hit.username)
            .putString(LAST_KEY_ID, hit.keyId)
            .putString(LAST_KEY_SECRET, hit.secret)
            .putString(LAST_LABEL, hit.label)
            .apply()
        return true
    }

    /**
     * Removes only the active slots. The last-used slots and the account list remain, so
     * loadLastDevice and listSavedAccounts still return them.
     */
    fun clear() {
        prefs.edit().remove(KEY_ID).remove(KEY_SECRET).remove(KEY_LABEL).remove(KEY_USERNAME).apply()
    }

    /**
     * Missing, blank or unparsable data yields an empty array, because any exception from parsing
     * is caught.
     */
    private fun readAccountsArray(): JSONArray {
        val raw = prefs.getString(ACCOUNTS_JSON, null).orEmpty()
        if (raw.isBlank()) return JSONArray()
        return try {
            JSONArray(raw)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    companion object {
        private const val FILE_NAME = "airlert_live_board_app_key"
        private const val KEY_ID = "key_id"
        private const val KEY_SECRET = "key_secret"
        private const val KEY_LABEL = "key_label"
        private const val KEY_USERNAME = "key_username"
        private const val LAST_KEY_ID = "last_key_id"
        private const val LAST_KEY_SECRET = "last_key_secret"
        private const val LAST_LABEL = "last_label"
        private const val ACCOUNTS_JSON = "accounts_json_v1"
        /**
         * The cap applies both when the list is written and when it is listed.
         */
        private const val MAX_SAVED_ACCOUNTS = 12
    }
}
