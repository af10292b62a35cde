/*
 * Covers the full-board activity: session bridging, loading the board in its WebView, offline
 * fallbacks, the popup menu, the health report, the ARC status chip, and link and download
 * routing. The @Before step makes every test start online with successful replies for the bridge,
 * whoami and background endpoints, so each test only overrides what it needs. Tests observe the
 * activity through its binding and the shadow WebView's last loaded URL. Reconnect and heartbeat
 * timers are driven by advancing the main looper. The shell-recovery preferences carry state
 * across activity instances, such as the last cache-bust value and the last board URL.
 */
package com.ixdavan.airlertliveboard

import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class LiveBoardWebActivityTest : AppTest() {
    /**
     * The bridge helper appends a cache-bust value to this board_url prefix.
     */
    private val board = "https://www.board-portal.example/php/iot_live/index.html?_cb="
    private val shell get() = app.getSharedPreferences("airlert_shell_recovery", 0)
    private val net get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)

    @Before
    fun online() {
        bridge("7")
        respond("whoami.php", """{"ok":true,"key_id":"k1","label":"Desk","bound_user":{"username":"ann","role":"admin"}}""")
        for (e in listOf("event.php", "arc_status.php", "outbound_logs.php", "messages.php", "heartbeat.php")) respond(e, "{\"ok\":true}")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        net.setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun bridge(cb: String) = respond("session_bridge.php",
        """{"ok":true,"board_url":"$board$cb","key_id":"k1","label":"Desk","bound_user":{"username":"ann"}}""")
    private fun bridgeFails() = respond("session_bridge.php", """{"ok":false,"error":"key revoked"}""")
    private fun open(): LiveBoardWebActivity {
        storeKey()
        return Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup().get()
    }
    /**
     * Waits until the WebView has loaded some URL, which tests use as the sign that connecting has
     * finished.
     */
    private fun opened() = open().also { a -> waitFor { a.web.lastLoadedUrl != null } }
    private val LiveBoardWebActivity.web get() = shadowOf(binding.webView)
    private val LiveBoardWebActivity.status get() = binding.statusText.text.toString()
    private val LiveBoardWebActivity.rows get() = binding.offlineList.adapter!!.itemCount
    /**
     * Advances the paused main looper, firing any delayed retries or timers that fall due within
     * ms.
     */
    private fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Returns the first clipboard item's text, or an empty string when nothing has been copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
    private fun bridges() = requestsTo("session_bridge.php").size
    private fun msg(text: String) = LiveMessage("1", "Hub", text, "info", "", "", "")

    @Test
    fun withoutKeyGoesToSetup() {
        // No key is stored, so creation redirects to setup and finishes.
        val a = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun connectLoadsBoardRemembersAccountAndClearsCacheOnNewCb() {
        // The first connect stores cache-bust value 7 and clears the WebView cache. Opening again
        // with the same value skips the clear, while a new value 8 clears it again and is stored.
        val a = opened()
        assertEquals(board + "7", a.web.lastLoadedUrl)
        // Account details from whoami arrive asynchronously, so the test waits for the stored
        // role.
        waitFor { AccountProfileStore.load(app)?.role == "admin" }
        assertEquals("ann", app.keyStore.loadUsername())
        assertEquals("7", shell.getString("last_cb", null))
        assertTrue(a.web.wasClearCacheCalled())
        assertFalse(opened().web.wasClearCacheCalled())
        bridge("8")
        assertTrue(opened().web.wasClearCacheCalled())
        assertEquals("8", shell.getString("last_cb", null))
    }

    @Test
    fun bridgeErrorRetriesOnlineAndFallsBackToCachedBoardOffline() {
        // Offline with a failing bridge, the stored last_board_url is loaded without bridging.
        bridgeFails()
        net.setDefaultNetworkActive(false)
        shell.edit().putString("last_board_url", board + "5").commit()
        val b = open()
        waitFor { b.web.lastLoadedUrl == board + "5" }
        net.setDefaultNetworkActive(true)
        // Online, the failure shows in the status, and a further bridge request is sent after 3 s
        // of clock time.
        val a = open()
        waitFor { a.status == "Reconnect failed: key revoked" }
        val n = bridges()
        clock(3000)
        waitFor { bridges() > n && a.status.startsWith("Reconnect failed") }
        // A reconnect while offline opens the cached board without bridging.
        bridge("9")
        net.setDefaultNetworkActive(false)
        clock(3000)
        // The newly registered bridge reply 9 is not used, and the cached URL with 5 is loaded
        // again.
        assertEquals(board + "5", a.web.lastLoadedUrl)
        assertEquals("Dashboard · opening from device…", a.status)
    }

    @Test
    fun offlinePanelListsCachesAndRetryReconnects() {
        // With no network and no cached board URL, nothing loads and the offline panel lists
        // cached rows instead.
        bridgeFails()
        net.setDefaultNetworkActive(false)
        MessageFeedCache.save(app, listOf(msg("Fire")), "Board")
        OutboundLogCache.save(app, listOf(msg("SMS sent"), msg("Call made")))
        val a = open()
        waitFor { a.offlinePanelVisible }
        assertEquals("Dashboard · no internet on boot", a.status)
        assertNull(a.web.lastLoadedUrl)
        // The panel opens on the single feed row. The message-centre button switches to the two
        // outbound log rows, and the board button switches back.
        assertEquals(1, a.rows)
        a.binding.btnOfflineMsgCentre.performClick()
        assertEquals(2, a.rows)
        a.binding.btnOfflineBoard.performClick()
        assertEquals(1, a.rows)
        net.setDefaultNetworkActive(true)
        bridge("7")
        // Retry, once online, bridges again, loads the board and hides the panel.
        a.binding.btnOfflineRetry.performClick()
        waitFor { a.web.lastLoadedUrl == board + "7" }
        assertEquals(View.GONE, a.binding.offlinePanel.visibility)
    }

    @Test
    fun menuItemsEachDoTheirJob() {
        // versionCode 43 matches the installed build, so the update check must end with the
        // latest-version toast.
        respond("/php/downloads/AIRlert-LIVE-VERSION.txt", "versionName=1.4.28\nversionCode=43")
        val a = opened()
        a.binding.btnMenu.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup has nine items, and click also asserts that each handler reports the click as
        // consumed.
        assertEquals(9, popup.menu.size())
        val click = { id: Int -> assertTrue(shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))) }
        fun started() = shadowOf(a).nextStartedActivity

        click(R.id.action_reload)
        // Reload clears last_cb, and rebridge sets it back through a new session_bridge request.
        assertNull(shell.getString("last_cb", null))
        val n = bridges()
        click(R.id.action_rebridge)
        waitFor { bridges() > n && shell.getString("last_cb", null) == "7" }
        click(R.id.action_saved_messages)
        assertEquals("https://www.board-portal.example/php/iot_live/saved-messages.html", a.web.lastLoadedUrl)
        click(R.id.action_simple_feed)
        assertEquals(LiveBoardActivity::class.java.name, started().component?.className)
        click(R.id.action_diag)
        assertEquals(DiagActivity::class.java.name, started().component?.className)
        click(R.id.action_open_apk_download)
        // The APK item opens an external viewer at the server's get_airlert_live_apk path.
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(server.url("/php/get_airlert_live_apk.php").toString(), it.dataString) }
        click(R.id.action_check_update)
        waitFor { ShadowToast.getTextOfLatestToast() == "You are on the latest app (1.4.28-mirror)." }
        // The check fetches the version file exactly once.
        assertEquals(1, requestsTo("AIRlert-LIVE-VERSION.txt").size)
        click(R.id.action_debug_snapshot)
        // Debug snapshot evaluates JavaScript in the page. Feeding it a JSON-quoted result shows
        // that the native shell section comes first in the clipboard and the unquoted page text
        // comes last.
        a.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"page box\"")
        assertTrue(clip().startsWith("=== AIRlert LIVE native shell ===\n"))
        assertTrue(clip().endsWith("\npage box"))
        click(R.id.action_change_key)
        // Change key relaunches setup with force_setup and finishes the board.
        started().let { assertEquals(SetupActivity::class.java.name, it.component?.className); assertTrue(it.getBooleanExtra("force_setup", false)) }
        assertTrue(a.isFinishing)
    }

    @Test
    fun healthReportCopiesSectionsAndLastCrash() {
        shell.edit().putString("last_crash", "2024-01-01 CRASH in main: IllegalStateException: boom").commit()
        val a = opened()
        a.binding.btnHealthReport.performClick()
        // The report is built asynchronously, so the clock advances in half-second steps, at most
        // 20, until something reaches the clipboard.
        repeat(20) { if (clip().isEmpty()) clock(500) }
        val r = clip()
        // Expected sections: the verdict, the native shell section, the stored last_crash text and
        // four screenshot frames. The report also holds a note that the page did not answer within
        // 3 s, since this test never answers the page script, and the end marker.
        for (s in listOf("===== AIRlert LIVE HEALTH REPORT =====\n=== VERDICT ===", "=== AIRlert LIVE native shell ===",
            "=== last crash ===\n2024-01-01 CRASH in main: IllegalStateException: boom", "=== screenshots (4 over 4s) ===\nframe 1",
            "(page did not respond within 3s", "===== END REPORT =====")) assertTrue(s, r.contains(s))
    }

    @Test
    fun heartbeatPostsEventAndArcChipFollowsStatus() {
        // One configured link with systems OK makes the chip visible in the first colour. Its
        // dialog then summarises provider, account and status.
        respond("arc_status.php", """{"arc_configured":true,"links":[{"provider":"Acme ARC","account_id":"A1","systems_ok":true}]}""")
        val a = opened()
        val chip = a.binding.btnArcStatus
        waitFor { chip.visibility == View.VISIBLE }
        assertEquals(0xFF4FC3F7.toInt(), chip.currentTextColor)
        chip.performClick()
        val text = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertEquals("Acme ARC · account A1\nStatus: LIVE · systems OK\n\nNo outbound ARC messages recorded yet.", text.toString())
        // After 12 s of clock time a bg_heartbeat event must have been posted. Each body is cloned
        // so that reading it does not consume the recorded buffer.
        clock(12_000)
        waitFor { requestsTo("event.php").any { it.body.clone().readUtf8().contains("\"event_type\":\"bg_heartbeat\"") } }

        // Any link with systems_ok false switches the chip to the second colour. arc_configured
        // false hides the chip whatever the links say.
        a.refreshArcStatus(JSONObject("""{"arc_configured":true,"links":[{"systems_ok":true},{"systems_ok":false}]}"""))
        assertEquals(0xFFEF5350.toInt(), chip.currentTextColor)
        a.refreshArcStatus(JSONObject("""{"arc_configured":false,"links":[{"systems_ok":true}]}"""))
        assertEquals(View.GONE, chip.visibility)
    }

    @Test
    fun onlyPortalAndBoardHostLinksStayInTheApp() {
        val a = opened()
        val client = a.web.webViewClient
        // A board-host URL stays in the WebView (false means not overridden), while another host
        // is handed to an external activity.
        assertFalse(client.shouldOverrideUrlLoading(a.binding.webView, req(board + "7&view=map")))
        assertTrue(client.shouldOverrideUrlLoading(a.binding.webView, req("https://airlert-news.example/story")))
        assertEquals("https://airlert-news.example/story", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun httpDownloadOpensBrowserAndBlobShowsExportHint() {
        val a = opened()
        // An http download goes to an external viewer. A blob URL starts no activity and only
        // shows a toast pointing to the board's export.
        a.web.downloadListener.onDownloadStart("http://files.example/a.csv", "", "", "text/csv", 1)
        shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("http://files.example/a.csv", it.dataString) }
        a.web.downloadListener.onDownloadStart("blob:https://x/1", "", "", "text/csv", 1)
        assertEquals("Use Export / Save in the board — the file will go to Downloads.", ShadowToast.getTextOfLatestToast())
    }
}
