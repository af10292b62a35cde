/*
 * Drives the pairing portal screen through its WebView. WebViewClient callbacks from the shadow
 * play page navigation, and the "AirlertPair" JavaScript interface plays the page calling the app.
 * Before each test, claim.php and whoami.php get canned replies, and the first URL the activity
 * loads is kept as pairUrl, the portal page that everything else is measured against. The tests
 * check that codes and saved accounts are served only while the portal is the current page. They
 * also check that a pair link is claimed, that an HTTP error is shown, and that a sign-in detour
 * returns to the portal.
 */
package com.ixdavan.airlertliveboard

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PairPortalActivityTest : AppTest() {
    private lateinit var act: PairPortalActivity
    private lateinit var wv: WebView
    private lateinit var pairUrl: String
    /**
     * A getter, so each use reads whatever client the activity has set on the WebView at that
     * moment.
     */
    private val client get() = shadowOf(wv).webViewClient
    private val status get() = act.findViewById<TextView>(R.id.pairStatus)!!.text.toString()

    @Before fun open() {
        // Any claim made in a test gets key k9 labelled Hall, and the whoami call made with it
        // reports user bob; assertClaimedAndOpened checks both.
        respond("claim.php", """{"ok":true,"key_id":"k9","secret":"s9","label":"Hall"}""")
        respond("whoami.php", """{"ok":true,"key_id":"k9","label":"Hall","bound_user":{"username":"bob"}}""")
        act = Robolectric.buildActivity(PairPortalActivity::class.java).setup().get()
        wv = act.findViewById(R.id.pairWebView)!!
        pairUrl = shadowOf(wv).lastLoadedUrl
    }

    /**
     * Keeps pairUrl's scheme and host, replaces its path and drops its query, so pages built this
     * way sit on the portal's server.
     */
    private fun at(path: String) = Uri.parse(pairUrl).buildUpon().path(path).query(null).build().toString()
    /**
     * Only fires the client's callbacks: lastLoadedUrl changes only when something calls loadUrl,
     * and the sign-in test uses that to see whether the activity reloaded.
     */
    private fun page(url: String) { client.onPageStarted(wv, url, null); client.onPageFinished(wv, url) }
    private fun bridge(method: String, vararg args: String): Any? {
        val b = shadowOf(wv).getJavascriptInterface("AirlertPair")
        // Matches by name alone, so the first public method of that name is called with the given
        // strings.
        return b.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(b, *args)
    }

    private fun assertClaimedAndOpened() {
        waitFor { act.isFinishing }
        assertTrue(requestsTo("claim.php").single().body.readUtf8().contains("\"123456\""))
        assertEquals("k9", requestsTo("whoami.php").single().getHeader("X-Airlert-Key-Id"))
        assertEquals("bob", app.keyStore.loadUsername())
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }

    @Test fun pageCodeClaimsOnlyFromPortalPage() {
        assertEquals(act.getString(R.string.pair_portal_hint), status)
        // On a foreign host the code is ignored, which leaves the hint in place and sends no
        // claim.
        page("https://other.example/php/live_board_pair_quick.php")
        bridge("onPairingCode", "123456")
        assertEquals(act.getString(R.string.pair_portal_hint), status)
        assertTrue(requestsTo("claim.php").isEmpty())
        page(pairUrl)
        bridge("onPairingCode", "123456")
        assertClaimedAndOpened()
    }

    @Test fun pairLinkInPageClaims() {
        page(pairUrl)
        // True means the WebView does not load the link; the activity claims the code itself.
        assertTrue(client.shouldOverrideUrlLoading(wv, req("airlertlive://pair?code=123456")))
        assertClaimedAndOpened()
    }

    @Test fun http404WithMirrorAlreadyLoadedReportsFailure() {
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        client.onReceivedHttpError(wv, req(pairUrl), notFound)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Could not open pairing page (HTTP 404).", status)
        assertEquals(pairUrl, shadowOf(wv).lastLoadedUrl)
    }

    @Test fun savedAccountsOnlyForPortalPage() {
        storeKey(); app.keyStore.saveUsername("ann")
        page("https://other.example/login.php")
        assertEquals("[]", bridge("listSavedAccountsJson"))
        page(pairUrl)
        assertEquals("""[{"keyId":"k1","label":"Desk","username":"ann"}]""", bridge("listSavedAccountsJson"))
    }

    @Test fun signInResumesPairPageOnlyFromWelcomeUrl() {
        wv.loadUrl(at("/php/login.php"))
        page(at("/php/login.php"))
        assertEquals(act.getString(R.string.pair_portal_sign_in), status)
        // False lets the WebView load the help page; the check below shows the activity does not
        // redirect within the second waited.
        assertFalse(client.shouldOverrideUrlLoading(wv, req(at("/php/help.php"))))
        page(at("/php/help.php"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(at("/php/login.php"), shadowOf(wv).lastLoadedUrl)
        // Reaching the dashboard after the login page counts as a finished sign-in, so the portal
        // is loaded again within a second.
        page(at("/php/app_dashboard.php"))
        assertEquals(act.getString(R.string.pair_portal_resuming), status)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(pairUrl, shadowOf(wv).lastLoadedUrl)
    }
}
