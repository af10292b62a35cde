/*
 * Exercises the app key store on Robolectric: blank labels and usernames keep the stored values,
 * saved accounts merge by key id without regard to case and are capped at twelve with the current
 * account first, a corrupt stored list still lists the current account and then the last device,
 * switching matches by username, label or key id, and clear keeps the label and last device while
 * dropping credentials and username.
 */
package com.ixdavan.airlertliveboard

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixdavan.airlertliveboard.data.AppKeyStore.LastDevice
import com.ixdavan.airlertliveboard.data.AppKeyStore.SavedAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppKeyStoreTest : AppTest() {
    private val ks get() = app.keyStore

    @Test
    fun blankLabelAndUsernameKeepStoredOnes() {
        ks.save("k1", "s1", "Desk")
        // A blank label in save, an empty saveLabel, a blank saveUsername and an account
        // remembered with empty fields must all leave "Desk" and "ann" in place.
        ks.save("k1", "s1", " ")
        ks.saveLabel("")
        ks.saveUsername("ann")
        ks.saveUsername(" ")
        ks.rememberAccount("k1", "s1", "", "")
        assertEquals("Desk", ks.loadLabel())
        assertEquals("ann", ks.loadUsername())
        // Saving and then remembering the same key id gives a single entry whose label and
        // username come from the stored values.
        assertEquals(listOf(SavedAccount("k1", "s1", "Desk", "ann")), ks.listSavedAccounts())
    }

    @Test
    fun savedAccountsMergeByKeyIdNewestFirstCappedAt12() {
        ks.save("k0", "s0", "L0")
        // k1 to k12 are remembered after the current k0, so the stored list overflows.
        for (i in 1..12) ks.rememberAccount("k$i", "s$i", "L$i", "")
        // k0 left the stored list but, being current, is listed first; the cap still holds.
        assertEquals(listOf("k0") + (12 downTo 2).map { "k$it" }, ks.listSavedAccounts().map { it.keyId })
        // "K5" merges into the existing k5 entry: the secret and username are replaced, the blank
        // label keeps "L5", and the entry moves to just behind the current account.
        ks.rememberAccount("K5", "s5b", "", "u5")
        val list = ks.listSavedAccounts()
        assertEquals(SavedAccount("K5", "s5b", "L5", "u5"), list[1])
        // Exactly one entry matches k5 without regard to case, and the list stays at twelve.
        assertEquals(1, list.count { it.keyId.equals("k5", true) })
        assertEquals(12, list.size)
    }

    @Test
    fun currentThenLastDeviceListedWhenStoredListIsCorrupt() {
        ks.save("k1", "s1", "Desk")
        ks.saveUsername("ann")
        val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Writes an unparseable value under accounts_json_v1 in the encrypted preferences file
        // airlert_live_board_app_key; listing must still return the current account.
        EncryptedSharedPreferences.create(
            app, "airlert_live_board_app_key", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).edit().putString("accounts_json_v1", "[{broken").commit()
        assertEquals(listOf(SavedAccount("k1", "s1", "Desk", "ann")), ks.listSavedAccounts())
        ks.clear()
        // After clear only the last device remains, and it has no username, so that field is
        // empty.
        assertEquals(listOf(SavedAccount("k1", "s1", "Desk", "")), ks.listSavedAccounts())
    }

    @Test
    fun switchByUsernameLabelOrKeyId() {
        ks.save("k1", "s1", "Desk")
        ks.saveUsername("ann")
        ks.clear()
        ks.save("k2", "s2", "Phone")
        ks.saveUsername("bob")
        // Usernames match without regard to case; switching loads the account's key, label and
        // username and records it as the last device.
        assertTrue(ks.switchToSavedAccount("ANN"))
        assertEquals("k1", ks.load()?.keyId)
        assertEquals("Desk", ks.loadLabel())
        assertEquals("ann", ks.loadUsername())
        assertEquals("k1", ks.loadLastDevice()?.keyId)
        // A label also matches without regard to case, and switching restores that account's
        // username.
        assertTrue(ks.switchToSavedAccount("phone"))
        assertEquals("bob", ks.loadUsername())
        assertTrue(ks.switchToSavedAccount("K1"))
        assertEquals("s1", ks.load()?.secret)
        // An unknown or blank match returns false and leaves the current account unchanged.
        assertFalse(ks.switchToSavedAccount("nobody"))
        assertFalse(ks.switchToSavedAccount(" "))
        assertEquals("k1", ks.load()?.keyId)
    }

    @Test
    fun clearKeepsLastDevice() {
        ks.save("k1", "s1", "Desk")
        ks.saveUsername("ann")
        ks.clear()
        // Clear removes the credentials and the username but keeps the label and the last device.
        assertNull(ks.load())
        assertFalse(ks.hasCredentials())
        assertEquals("", ks.loadUsername())
        assertEquals("Desk", ks.loadLabel())
        assertEquals(LastDevice("k1", "s1", "Desk"), ks.loadLastDevice())
    }
}
