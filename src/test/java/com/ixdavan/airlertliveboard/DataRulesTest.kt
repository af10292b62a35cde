/*
 * Checks the data rules behind the two message caches, the account display line, message-row meta
 * text, download file names, update-version parsing and the background watch interval. Each test
 * writes through a public helper and then reads back through the same helper or straight from the
 * SharedPreferences file it uses. Because of that, these tests depend on the preference file names
 * and keys written out here.
 */
package com.ixdavan.airlertliveboard

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.widget.FrameLayout
import android.widget.TextView
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.AppUpdateChecker.RemoteVersion
import com.ixdavan.airlertliveboard.data.DownloadSaver
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import com.ixdavan.airlertliveboard.ui.MessageAdapter
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DataRulesTest : AppTest() {
    /**
     * Builds a LiveMessage whose id, hub and text all carry i. Location, time and outbound text
     * can be overridden so the meta-line test can inject placeholders; for i=3 the default time is
     * "12:03".
     */
    private fun row(i: Int, loc: String = "Flat $i", at: String = "12:0$i", out: String = "") =
        LiveMessage("$i", "Hub $i", "msg $i", "warning", loc, at, out)

    @Test
    fun cachesRoundTripCapRowsAndRejectCorruptOrUndated() {
        // 250 rows is more than either cap, so the loads show truncation. The feed keeps the first
        // 200 rows and the outbound log the first 120, both in their original order.
        val rows = (1..250).map { row(it, out = "sent $it") }
        MessageFeedCache.save(app, rows, "Watch")
        OutboundLogCache.save(app, rows)
        assertEquals("Watch", MessageFeedCache.load(app)!!.label)
        assertEquals(rows.take(200), MessageFeedCache.load(app)!!.messages)
        assertEquals(rows.take(120), OutboundLogCache.load(app)!!.messages)
        // Each triple pairs a preferences file and its JSON key with the loader that reads them,
        // so the same two corruption checks run against both caches.
        val caches = listOf(Triple("airlert_simple_feed_cache", "messages_json") { MessageFeedCache.load(app) },
            Triple("airlert_outbound_log_cache", "logs_json") { OutboundLogCache.load(app) })
        for ((prefs, key, load) in caches) {
            val p = app.getSharedPreferences(prefs, 0)
            // A saved_at_ms of 0 counts as undated, and load returns null even though the JSON
            // saved above is still intact.
            p.edit().putLong("saved_at_ms", 0L).commit()
            assertNull(load())
            // With a nonzero timestamp, truncated JSON must also make load return null rather than
            // throw.
            p.edit().putLong("saved_at_ms", 1L).putString(key, "[{\"id\":").commit()
            assertNull(load())
        }
    }

    @Test
    fun accountDisplayLineFallsBack() {
        // With nothing saved, the line is a prompt. A blank first argument falls back to the
        // label, then to the key id when the label is empty too. An empty role shows as user, and
        // a non-blank name is trimmed.
        assertEquals("Account unknown — open Settings when online", AccountProfileStore.displayLine(app))
        AccountProfileStore.save(app, " ", "", "", "k9")
        assertEquals("Signed in as k9 · user", AccountProfileStore.displayLine(app))
        AccountProfileStore.save(app, "", "", "Desk", "k9")
        assertEquals("Signed in as Desk · user", AccountProfileStore.displayLine(app))
        AccountProfileStore.save(app, " ann ", "admin", "Desk", "k9")
        assertEquals("Signed in as ann · admin", AccountProfileStore.displayLine(app))
    }

    @Test
    fun messageRowMetaLineDropsPlaceholders() {
        val adapter = MessageAdapter()
        // Row 1 joins location and time with a dot. Row 2 has placeholder words in mixed case and
        // spacing for location and time, so only its outbound text remains. Row 3 has only empty,
        // placeholder or blank parts, so its line is empty.
        adapter.submit(listOf(row(1), row(2, " null ", "undefined", "sent"), row(3, "", "NULL", " ")))
        val holder = adapter.createViewHolder(FrameLayout(app), 0)
        // One holder is rebound for each position in turn, and its text is read right after each
        // bind, before the next bind overwrites it.
        val meta = (0..2).map { adapter.bindViewHolder(holder, it); holder.itemView.findViewById<TextView>(R.id.metaLine)!!.text.toString() }
        assertEquals(listOf("Flat 1 · 12:01", "sent", ""), meta)
    }

    @Test
    fun downloadNamesAreSafeAndBadBase64Fails() {
        // Spaces and brackets each become an underscore, so two adjacent ones give a double
        // underscore. Slashes are replaced but dots are kept, as the path case shows.
        assertEquals("my_report__1_.csv", DownloadSaver.safeName("my report (1).csv", "x"))
        assertEquals(".._.._etc_passwd", DownloadSaver.safeName("../../etc/passwd", "x"))
        // Blank and null names both return the fallback unchanged, and a 300-character name is cut
        // to 120.
        assertEquals("fallback.txt", DownloadSaver.safeName("  ", "fallback.txt"))
        assertEquals("fallback.txt", DownloadSaver.safeName(null, "fallback.txt"))
        assertEquals(120, DownloadSaver.safeName("a".repeat(300), "x").length)
        val saved = ByteArrayOutputStream()
        // The shadow content resolver sends writes for the first Downloads entry into this buffer,
        // so the test can read what saveBase64 wrote.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        // Undecodable input returns false. Valid input returns true and its decoded bytes end up
        // in the buffer.
        assertFalse(DownloadSaver.saveBase64(app, "a.bin", "@@not base64@@", null))
        assertTrue(DownloadSaver.saveBase64(app, "a.bin", "aGk=", null))
        assertEquals("hi", saved.toString())
    }

    @Test
    fun updateVersionParsingAndCheckTiming() {
        // Comment lines are skipped and keys and values are trimmed. Without a versionName, the
        // code is used as the name text. A non-numeric or zero code gives null.
        assertEquals(RemoteVersion("1.5.0", 45), AppUpdateChecker.parseVersion("# build\n versionName=1.5.0 \nversionCode= 45\n"))
        assertEquals(RemoteVersion("46", 46), AppUpdateChecker.parseVersion("versionCode=46"))
        assertNull(AppUpdateChecker.parseVersion("versionName=1.5.0\nversionCode=abc"))
        assertNull(AppUpdateChecker.parseVersion("versionName=1.5.0\nversionCode=0"))
        // A bare Activity is enough here, because the timing state lives in the
        // airlert_update_check preferences.
        val a = Robolectric.buildActivity(Activity::class.java).get()
        // With nothing stored, a check is due. After markChecked, automatic checks are blocked but
        // a forced check (true) still passes.
        assertTrue(AppUpdateChecker.shouldCheckNow(a, false))
        AppUpdateChecker.markChecked(a)
        assertFalse(AppUpdateChecker.shouldCheckNow(a, false))
        assertTrue(AppUpdateChecker.shouldCheckNow(a, true))
        val prefs = a.getSharedPreferences("airlert_update_check", 0)
        // Backdating the last check by 7 hours makes an automatic check due again, so the
        // automatic interval is at most 7 hours.
        prefs.edit().putLong("last_check_ms", System.currentTimeMillis() - 7 * 3_600_000L).commit()
        assertTrue(AppUpdateChecker.shouldCheckNow(a, false))
        // snooze suppresses the due check again, while a forced check still goes through.
        AppUpdateChecker.snooze(a)
        assertFalse(AppUpdateChecker.shouldCheckNow(a, false))
        assertTrue(AppUpdateChecker.shouldCheckNow(a, true))
    }

    @Test
    fun watchIntervalIsClamped() {
        // The default is 20 s, and seconds outside 10–300 are clamped to those bounds. A value of
        // 1 written straight into the preferences also reads back as 10 s, so intervalMs clamps on
        // read.
        assertEquals(20_000L, AlertWatchService.intervalMs(app))
        AlertWatchService.setIntervalSeconds(app, 3)
        assertEquals(10_000L, AlertWatchService.intervalMs(app))
        AlertWatchService.setIntervalSeconds(app, 9_000)
        assertEquals(300_000L, AlertWatchService.intervalMs(app))
        app.getSharedPreferences("airlert_live_bg", 0).edit().putInt("watch_interval_sec", 1).commit()
        assertEquals(10_000L, AlertWatchService.intervalMs(app))
    }
}
