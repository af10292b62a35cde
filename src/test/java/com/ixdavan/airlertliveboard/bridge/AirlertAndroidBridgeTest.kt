/*
 * Tests the board's "AirlertAndroid" JavaScript interface. open() stores key k1, answers
 * session_bridge.php and whoami.php, builds LiveBoardWebActivity, and reads the interface from its
 * WebView once a URL is loaded. page() then calls the bridge from a new thread, as page script
 * would. Tests follow each call to the activity it starts, the key it switches to, the requests it
 * causes or the file it writes. They also check that calls made after the activity is destroyed do
 * nothing.
 */
package com.ixdavan.airlertliveboard.bridge

import android.content.ContentUris
import android.provider.MediaStore
import android.webkit.WebView
import com.ixdavan.airlertliveboard.AppTest
import com.ixdavan.airlertliveboard.DiagActivity
import com.ixdavan.airlertliveboard.LiveBoardWebActivity
import com.ixdavan.airlertliveboard.R
import com.ixdavan.airlertliveboard.SetupActivity
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AirlertAndroidBridgeTest : AppTest() {
    private val board = Robolectric.buildActivity(LiveBoardWebActivity::class.java)
    /**
     * Each read takes the next started intent off the queue, so a second read sees only a later
     * start.
     */
    private val started get() = shadowOf(board.get()).nextStartedActivity

    /** Opens the board with key k1 and returns the bridge its WebView holds. */
    private fun open(): AirlertAndroidBridge {
        storeKey()
        respond("session_bridge.php", """{"ok":true,"board_url":"${server.url("/iot_live.php")}","key_id":"k1"}""")
        respond("whoami.php", """{"ok":true,"key_id":"k1","bound_user":{"username":"ann"}}""")
        val web = board.setup().get().findViewById<WebView>(R.id.webView)!!
        waitFor { shadowOf(web).lastLoadedUrl != null }
        return shadowOf(web).getJavascriptInterface("AirlertAndroid") as AirlertAndroidBridge
    }

    /** Calls the bridge from another thread, as the page does. */
    private fun <T> page(call: () -> T): T {
        var r: Any? = null
        // join makes the call finish before its result is read.
        thread { r = call() }.join()
        waitFor { true }
        @Suppress("UNCHECKED_CAST") return r as T
    }

    @Test
    fun eachCallbackReachesTheBoard() {
        respond("/php/downloads/AIRlert-LIVE-VERSION.txt", "versionCode=43")
        val b = open()
        page { b.openDiagnostics() }
        assertEquals(DiagActivity::class.java.name, started.component?.className)
        page { b.checkForUpdate() }
        // checkForUpdate fetches the version file registered above.
        waitFor { requestsTo("AIRlert-LIVE-VERSION.txt").isNotEmpty() }
        page { b.changeAppKey() }
        val setup = started
        assertEquals(SetupActivity::class.java.name, setup.component?.className)
        assertTrue(setup.getBooleanExtra("force_setup", false))
    }

    @Test
    fun knownAccountSwitchesKeyAndRebridges() {
        app.keyStore.rememberAccount("k2", "s2", "Shop", "bob")
        val b = open()
        // open() has already called session_bridge.php, so only requests after that count.
        val before = requestsTo("session_bridge.php").size
        page { b.switchSavedAccount("bob") }
        assertEquals("k2", app.keyStore.load()?.keyId)
        waitFor { requestsTo("session_bridge.php").size > before }
        assertEquals("k2", requestsTo("session_bridge.php").last().getHeader("X-Airlert-Key-Id"))
    }

    @Test
    fun unknownAccountOpensSetupToPairThatUser() {
        val b = open()
        page { b.openSavedAccount("nobody") }
        val setup = started
        assertEquals(SetupActivity::class.java.name, setup.component?.className)
        assertEquals("nobody", setup.getStringExtra("pair_for_user"))
        // open() stored k1, yet no credentials remain after asking for an unknown user.
        assertFalse(app.keyStore.hasCredentials())
    }

    @Test
    fun exportSavesFileToDownloads() {
        val b = open()
        val out = ByteArrayOutputStream()
        // DownloadSaver inserts into MediaStore Downloads (first insert id 1), then writes the stream.
        shadowOf(board.get().contentResolver)
            .registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out)
        assertTrue(page { b.saveTextToDownloads("report.csv", "a,b", null) })
        assertEquals("a,b", out.toString())
        assertEquals("Saved to Downloads: report.csv", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callsAfterReleaseDoNothing() {
        val b = open()
        assertTrue(b.listSavedAccountsJson().contains("k1"))
        // After the board is destroyed, the bridge it holds ignores calls: nothing starts, the
        // account list is an empty JSON array, and saving returns false.
        board.pause().stop().destroy()
        page { b.openDiagnostics() }
        assertNull(started)
        assertEquals("[]", b.listSavedAccountsJson())
        assertFalse(b.saveTextToDownloads("x.txt", "x", null))
    }
}
