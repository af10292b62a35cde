/*
 * Drives the key setup screen. It covers a typed key id and secret, six-digit pairing codes from
 * the auto-fill dialog or a pair link, clearing and reusing keys, saved account buttons, and live
 * links that carry a focus id. Each test builds SetupActivity from an intent and works its views.
 * It then checks what the test server received, what keyStore holds and which activity was started
 * next. With a key already stored, an unforced launch goes straight to the board, so tests that
 * need the screen open with forced().
 */
package com.ixdavan.airlertliveboard

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SetupActivityTest : AppTest() {
    private val board = LiveBoardWebActivity::class.java.name
    private fun open(i: Intent = Intent()) = Robolectric.buildActivity(SetupActivity::class.java, i).setup().get()
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    private fun forced() = Intent().putExtra(SetupActivity.EXTRA_FORCE_SETUP, true)
    private fun SetupActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun SetupActivity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun SetupActivity.started() = shadowOf(this).nextStartedActivity
    private fun SetupActivity.fill(keyId: String, secret: String) {
        findViewById<EditText>(R.id.inputKeyId)!!.setText(keyId)
        findViewById<EditText>(R.id.inputSecret)!!.setText(secret)
    }
    /**
     * Clicks auto-fill and fills the first child of the frame inside the latest AlertDialog's
     * custom view, which must be the code field. It then confirms and runs the main looper, so the
     * confirm's posted work is done before the caller asserts.
     */
    private fun SetupActivity.enterCode(code: String) {
        click(R.id.btnAutoFill)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val frame = d.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        (frame.getChildAt(0) as EditText).setText(code)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun saveAndOpenChecksKeyStoresItAndOpensBoard() {
        respond("whoami.php", """{"ok":true,"key_id":"k1","label":"Desk","bound_user":{"username":"ann","role":"user"}}""")
        // Starts from the launcher intent, as a user would, rather than from an empty one.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
        activity.findViewById<android.widget.EditText>(R.id.inputKeyId)!!.setText("k1")
        activity.findViewById<android.widget.EditText>(R.id.inputSecret)!!.setText("s1")
        activity.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        waitFor { activity.isFinishing }
        val who = requestsTo("whoami.php").single()
        assertEquals("k1", who.getHeader("X-Airlert-Key-Id"))
        assertEquals("s1", who.getHeader("X-Airlert-Key-Secret"))
        assertEquals("ann", app.keyStore.loadUsername())
        assertNotNull(app.keyStore.load())
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Saving also enqueues unique work named airlert_live_alert_poll; the test only checks
        // that some work info exists under that name.
        assertTrue(androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("airlert_live_alert_poll").get().isNotEmpty())
    }

    @Test
    fun emptyFieldGivesMissingFieldsWithoutRequest() {
        val a = open()
        // A secret of one space counts as missing, and no whoami request is sent.
        a.fill("k1", " ")
        a.click(R.id.btnSave)
        assertEquals(a.getString(R.string.error_missing_fields), a.text(R.id.statusText))
        assertTrue(requestsTo("whoami.php").isEmpty())
    }

    @Test
    fun rejectedKeyGivesAuthFailed() {
        val a = open()
        val failed = a.getString(R.string.error_auth_failed)
        a.fill("k1", "s1")
        respond("whoami.php", """{"ok":false}""")
        a.click(R.id.btnSave)
        // A 200 reply with ok false gives the bare auth-failed message.
        waitFor { a.text(R.id.statusText) == failed }
        respond("whoami.php", """{"error":"bad key"}""", 401)
        a.click(R.id.btnSave)
        // A 401 reply appends the server's error on a new line, giving the failed message and then
        // "bad key"; this step is given 15 seconds.
        waitFor(15_000) { a.text(R.id.statusText) == "$failed\nbad key" }
        // Neither rejected key is stored.
        assertNull(app.keyStore.load())
    }

    private fun claimThenBoard(a: SetupActivity) {
        waitFor { a.isFinishing }
        // The claim body is exactly a JSON object holding the code, and the whoami that follows
        // uses key k9 from the claim reply.
        assertEquals("""{"code":"123456"}""", requestsTo("claim.php").single().body.readUtf8())
        assertEquals("k9", requestsTo("whoami.php").single().getHeader("X-Airlert-Key-Id"))
        assertEquals("k9", app.keyStore.load()?.keyId)
        // The label comes from the claim reply, not from whoami, which carries none here.
        assertEquals("Phone", app.keyStore.loadLabel())
        assertEquals(board, a.started().component?.className)
    }

    private fun routeClaim() {
        respond("claim.php", """{"ok":true,"key_id":"k9","secret":"s9","label":"Phone"}""")
        respond("whoami.php", """{"ok":true}""")
    }

    @Test
    fun dialogCodeIsClaimedThenOpensBoard() {
        routeClaim()
        val a = open()
        a.enterCode("123456")
        claimThenBoard(a)
    }

    @Test
    fun pairLinkLaunchIsClaimedThenOpensBoard() {
        routeClaim()
        claimThenBoard(open(link("airlertlive://pair?code=123456")))
    }

    @Test
    fun shortCodeSendsNothingAndRefusedClaimShowsMessage() {
        respond("claim.php", """{"ok":false,"message":"Code expired"}""")
        val a = open()
        // With five digits, the no-token message shows and nothing is sent; the single() check
        // below proves only the six-digit code was claimed.
        a.enterCode("12345")
        assertEquals(a.getString(R.string.autofill_no_token), a.text(R.id.statusText))
        a.enterCode("654321")
        // A refused claim shows the server's message as it came.
        waitFor { a.text(R.id.statusText) == "Code expired" }
        assertEquals("""{"code":"654321"}""", requestsTo("claim.php").single().body.readUtf8())
    }

    @Test
    fun clearThenReusePreviousDevice() {
        storeKey()
        val a = open(forced())
        // Clearing deletes the stored key and empties the key id field. It still keeps the
        // previous key for the reuse button, which refills k1 and s1.
        a.click(R.id.btnClear)
        assertNull(app.keyStore.load())
        assertEquals("", a.text(R.id.inputKeyId))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnReusePrevious)!!.visibility)
        a.click(R.id.btnReusePrevious)
        assertEquals("k1", a.text(R.id.inputKeyId))
        assertEquals("s1", a.text(R.id.inputSecret))
    }

    @Test
    fun savedAccountButtonSwitchesAccountAndOpensBoard() {
        storeKey()
        // Two keys are now saved, k1 as Desk and k2 as Phone, with k2 saved last.
        app.keyStore.save("k2", "s2", "Phone")
        val a = open(forced())
        val host = a.findViewById<ViewGroup>(R.id.savedAccountsHost)!!
        assertEquals(a.getString(R.string.setup_open_saved_account, "Desk"), (host.getChildAt(1) as TextView).text.toString())
        // Child 1 of the host is the Desk button; clicking it makes k1 the current key, opens the
        // board and finishes setup.
        host.getChildAt(1).performClick()
        assertEquals("k1", app.keyStore.load()?.keyId)
        assertEquals(board, a.started().component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun focusLinkOpensBoardLoadingFocusedUrl() {
        storeKey()
        // The board URL already has a query, so the focus id is added with an ampersand: _cb=1
        // becomes _cb=1&focus_data_id=42, as the wait below expects.
        respond("session_bridge.php", """{"ok":true,"board_url":"${server.url("/board?_cb=1")}","bound_user":{"username":"ann"}}""")
        respond("whoami.php", """{"ok":true}""")
        val next = open(link("airlertlive://live?focus_data_id=42")).started()
        assertEquals(board, next.component?.className)
        assertEquals("42", next.getStringExtra("focus_data_id"))
        val web = Robolectric.buildActivity(LiveBoardWebActivity::class.java, next).setup().get()
            .findViewById<WebView>(R.id.webView)!!
        waitFor { shadowOf(web).lastLoadedUrl.orEmpty().endsWith("/board?_cb=1&focus_data_id=42") }
        // Opening the board also queries whoami.
        waitFor { requestsTo("whoami.php").isNotEmpty() }
    }

    @Test
    fun linkParsingRules() {
        storeKey()
        // A code that is not 6 long is dropped: the stored key goes straight to the board, nothing is claimed.
        for (c in listOf("12345", "1234567")) assertEquals(board, open(link("airlertlive://pair?code=$c")).started().component?.className)
        assertTrue(requestsTo("claim.php").isEmpty())
        fun focus(i: Intent) = open(i).started().getStringExtra("focus_data_id")
        // Non-digits are removed: a1b2 gives 12.
        assertEquals("12", focus(link("airlertlive://live?focus_data_id=a1b2")))
        assertEquals("1".repeat(20), focus(link("airlertlive://live?focus_data_id=" + "1".repeat(20))))
        // 20 digits are kept, while 21 give no focus id.
        assertNull(focus(link("airlertlive://live?focus_data_id=" + "1".repeat(21))))
        // A focus id is not read from a pair link.
        assertNull(focus(link("airlertlive://pair?focus_data_id=42")))
        // An extra that holds digits wins over the link, so x7 gives 7 instead of 42; an extra
        // with no digits, such as x, leaves the link's 42.
        assertEquals("7", focus(link("airlertlive://live?focus_data_id=42").putExtra("focus_data_id", "x7")))
        assertEquals("42", focus(link("airlertlive://live?focus_data_id=42").putExtra("focus_data_id", "x")))
    }
}
