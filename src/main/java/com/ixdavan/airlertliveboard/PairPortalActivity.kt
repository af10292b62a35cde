package com.ixdavan.airlertliveboard

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.databinding.ActivityPairPortalBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs the app through the portal: the user signs in on the portal, returns to the pair page,
 * and the page hands a pairing code back to the app, which claims the token.
 */
class PairPortalActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPairPortalBinding
    private lateinit var pairPageUrl: String
    /**
     * Set when a login or MFA page finishes and cleared when the pair page finishes; while set,
     * reaching a dashboard-like URL sends the view back to the pair page.
     */
    private var awaitingReturnAfterLogin = false
    /**
     * Keeps resumePairPage to one queued reload per login round; it is reset only when a login,
     * MFA or pair page finishes loading.
     */
    private var resumePairScheduled = false
    /**
     * True from the start of a claim until the claim or the whoAmI check fails, so a code
     * delivered twice (link and bridge, or a double tap) starts only one claim.
     */
    private var claiming = false
    /**
     * Limits the switch to the mirror URL to once per activity instance, however many load errors
     * follow.
     */
    private var triedMirrorFallback = false
    /**
     * Volatile because WebViewClient callbacks write it on the UI thread, while PairBridge
     * methods, which WebView invokes on its own background thread, read it.
     */
    @Volatile private var currentPageUrl: String = ""

    private val app: AirlertLiveBoardApp get() = application as AirlertLiveBoardApp

    /**
     * Compares only scheme and host with the current pairPageUrl, ignoring port, path and query; a
     * URL without a host (an empty string, for instance) gives false. Because pairPageUrl changes
     * on fallback, the accepted host follows it. A login page on the same https host passes, but
     * the same host over http does not.
     */
    private fun isPortalPage(url: String): Boolean {
        val page = try { Uri.parse(url) } catch (_: Exception) { return false }
        val portal = try { Uri.parse(pairPageUrl) } catch (_: Exception) { return false }
        val host = page.host ?: return false
        return host.equals(portal.host, ignoreCase = true) &&
            page.scheme.equals(portal.scheme, ignoreCase = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPairPortalBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnClosePair.setOnClickListener { finish() }
        binding.pairStatus.text = getString(R.string.pair_portal_hint)

        pairPageUrl = preferredPairUrl()

        // Cookies, including third-party ones, are accepted so the portal session set during
        // sign-in survives the return to the pair page; resumePairPage flushes them before
        // reloading.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(binding.pairWebView, true)
        binding.pairWebView.settings.javaScriptEnabled = true
        binding.pairWebView.settings.domStorageEnabled = true
        val baseUa = binding.pairWebView.settings.userAgentString.orEmpty()
        // Keeps the platform user agent and appends the shell token and the app version name.
        binding.pairWebView.settings.userAgentString = "$baseUa AirlertAndroidShell/1 AIRlertLIVE/${BuildConfig.VERSION_NAME}"
        binding.pairWebView.webChromeClient = WebChromeClient()

        binding.pairWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString().orEmpty()
                if (url.startsWith("airlertlive://pair")) {
                    val code = request?.url?.getQueryParameter("code").orEmpty()
                    if (!isPortalPage(currentPageUrl)) return true
                    if (code.length == 6) {
                        claimAndOpen(code)
                        return true
                    }
                }
                // Catches a dashboard navigation that follows sign-in and loads the pair page in
                // its place.
                if (awaitingReturnAfterLogin && isPortalWelcomeUrl(url)) {
                    resumePairPage(view)
                    return true
                }
                return false
            }

            // Records the URL as soon as loading starts, so bridge calls made during the load are
            // checked against the new page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val u = url.orEmpty()
                currentPageUrl = u
                if (u.contains("login.php", ignoreCase = true)) {
                    binding.pairStatus.text = getString(R.string.pair_portal_sign_in)
                }
            }

            // The when takes the first matching case. Login and MFA pages arm the return flag and
            // offer saved accounts, and the pair page disarms the flag and pre-fills the device
            // name. A dashboard reached after login that shouldOverrideUrlLoading did not catch
            // also triggers the resume.
            override fun onPageFinished(view: WebView?, url: String?) {
                val u = url.orEmpty()
                currentPageUrl = u
                val onPortal = isPortalPage(u)
                when {
                    u.contains("login.php", ignoreCase = true) ||
                        u.contains("admin_mfa_challenge.php", ignoreCase = true) -> {
                        awaitingReturnAfterLogin = true
                        resumePairScheduled = false
                        binding.pairStatus.text =
                            getString(R.string.pair_portal_sign_in)
                        if (onPortal) injectSavedAccountsOntoLogin(view)
                    }
                    u.contains("live_board_pair_quick.php", ignoreCase = true) -> {
                        awaitingReturnAfterLogin = false
                        resumePairScheduled = false
                        binding.pairStatus.text = getString(R.string.pair_portal_hint)
                        if (onPortal) injectPreviousDeviceNameHint(view)
                        // Reads at most the first 80 characters of the trimmed body text. A body
                        // of exactly File not found., or one containing both 404 and not found,
                        // counts as a missing pair page and triggers the mirror fallback.
                        view?.evaluateJavascript(
                            "(function(){try{return (document.body&&document.body.innerText||'').trim().slice(0,80);}catch(e){return '';}})()",
                        ) { raw ->
                            val body = raw?.trim().orEmpty()
                            if (body.equals("File not found.", ignoreCase = true) ||
                                (body.contains("404", true) && body.contains("not found", true))
                            ) {
                                loadMirrorFallback("Pair page missing on host")
                            }
                        }
                    }
                    awaitingReturnAfterLogin && isPortalWelcomeUrl(u) -> resumePairPage(view)
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                // Only 404 responses for the main document trigger the fallback; failing images or
                // scripts are ignored.
                if (request?.isForMainFrame == true && errorResponse?.statusCode == 404) {
                    loadMirrorFallback("HTTP 404")
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Any main-frame network failure also tries the mirror, using the error
                // description as the reason shown to the user.
                if (request?.isForMainFrame == true) {
                    loadMirrorFallback(error?.description?.toString() ?: "load error")
                }
            }
        }
        // One bridge instance is registered under two global names, so page scripts can call the
        // same methods through either name.
        val pairBridge = PairBridge()
        binding.pairWebView.addJavascriptInterface(pairBridge, "AirlertPair")
        binding.pairWebView.addJavascriptInterface(pairBridge, "AirlertAndroid")
        binding.pairWebView.loadUrl(pairPageUrl)
    }

    /**
     * Appends the quick-pair path with embed=1 to the whitespace-trimmed base. If the result names
     * the bare portal host rather than the mirror, MIRROR_PAIR_URL is used instead; otherwise the
     * built URL is kept.
     */
    private fun preferredPairUrl(): String {
        val configured = "https://mirror.portal.example/php".trimEnd() + "/live_board_pair_quick.php?embed=1"
        return when {
            configured.contains("://portal.example/", ignoreCase = true) &&
                !configured.contains("mirror.portal.example", ignoreCase = true) ->
                MIRROR_PAIR_URL
            else -> configured
        }
    }

    private fun loadMirrorFallback(reason: String) {
        // Skips the fallback once it has been tried or the activity is closing, so later errors
        // after a retry leave the status line unchanged.
        if (triedMirrorFallback || isFinishing || isDestroyed) return
        // When the page already on screen is the mirror, there is nowhere left to go, so only the
        // reason is reported.
        if (pairPageUrl == MIRROR_PAIR_URL) {
            binding.pairStatus.text = "Could not open pairing page ($reason)."
            return
        }
        triedMirrorFallback = true
        pairPageUrl = MIRROR_PAIR_URL
        binding.pairStatus.text = "Retrying pairing on live portal…"
        // The reload is queued on the view rather than run inside the error callback, and it is
        // re-checked against teardown when it runs.
        binding.pairWebView.post {
            if (!isFinishing && !isDestroyed) binding.pairWebView.loadUrl(pairPageUrl)
        }
    }

    /**
     * Cookies are flushed now and again just before the reload, which runs 250 ms later. This
     * persists the session from sign-in before the pair page is requested.
     */
    private fun resumePairPage(view: WebView?) {
        if (resumePairScheduled) return
        resumePairScheduled = true
        binding.pairStatus.text = getString(R.string.pair_portal_resuming)
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
        // Falls back to the activity's own WebView when the callback passed a null view.
        val wv = view ?: binding.pairWebView
        wv.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            try {
                CookieManager.getInstance().flush()
            } catch (_: Exception) {
            }
            wv.loadUrl(pairPageUrl)
        }, 250L)
    }

    /** Fill “Device name” on the pair form after the real login step (reuses label from last pair). */
    private fun injectPreviousDeviceNameHint(view: WebView?) {
        // Any failure while reading saved accounts yields an empty array, so the script below
        // always gets parsable JSON.
        val savedJson = try {
            JSONArray().apply {
                app.keyStore.listSavedAccounts().forEach { acc ->
                    put(
                        JSONObject()
                            .put("username", acc.username)
                            .put("label", acc.label)
                            .put("keyId", acc.keyId),
                    )
                }
            }.toString()
        } catch (_: Exception) {
            "[]"
        }
        // The device-name fallback is the stored label, or the last device's label when that is
        // blank; it may still end up empty, and then the script fills nothing.
        val fallback = app.keyStore.loadLabel().orEmpty().ifBlank {
            app.keyStore.loadLastDevice()?.label.orEmpty()
        }
        // Quoting turns the data into JavaScript string literals, which the script parses with
        // JSON.parse, rather than splicing raw text into the code.
        val accountsEsc = JSONObject.quote(savedJson)
        val fallbackEsc = JSONObject.quote(fallback)
        // Merges saved accounts into a localStorage map keyed by lowercased username, then picks
        // the label for the user shown in the page's .sub strong element, or else the fallback.
        // With an account Ops labelled Lobby TV and a page showing ops, the first text field whose
        // attributes mention device, name or label gets Lobby TV, but only if it is empty. An
        // input event is then fired, and the script stops at that first matching field.
        val js = """
            (function(){
              try {
                var accounts = [];
                try { accounts = JSON.parse($accountsEsc) || []; } catch (e1) { accounts = []; }
                var fallback = $fallbackEsc || '';
                var signedIn = '';
                try {
                  var strong = document.querySelector('.sub strong');
                  if (strong) signedIn = (strong.textContent || '').trim();
                } catch (e2) {}
                var mapKey = 'airlert.live.deviceNameByUser.v1';
                var map = {};
                try {
                  var raw = localStorage.getItem(mapKey);
                  map = raw ? JSON.parse(raw) : {};
                  if (!map || typeof map !== 'object') map = {};
                } catch (e3) { map = {}; }
                accounts.forEach(function (acc) {
                  if (!acc) return;
                  var u = String(acc.username || '').trim().toLowerCase();
                  var lbl = String(acc.label || '').trim();
                  if (u && lbl) { map[u] = lbl; }
                });
                try { localStorage.setItem(mapKey, JSON.stringify(map)); } catch (e4) {}
                var name = '';
                if (signedIn && map[signedIn.toLowerCase()]) {
                  name = map[signedIn.toLowerCase()];
                }
                if (!name) { name = fallback; }
                if (!name) return;
                var inputs = document.querySelectorAll('input[type="text"],input:not([type]),textarea');
                for (var i = 0; i < inputs.length; i++) {
                  var el = inputs[i];
                  var ph = ((el.getAttribute('placeholder')||'') + ' ' + (el.getAttribute('name')||'') + ' ' + (el.getAttribute('id')||'') + ' ' + (el.getAttribute('aria-label')||'')).toLowerCase();
                  if (ph.indexOf('device') !== -1 || ph.indexOf('name') !== -1 || ph.indexOf('label') !== -1) {
                    if (!el.value) { el.value = name; try { el.dispatchEvent(new Event('input',{bubbles:true})); } catch(e){} }
                    return;
                  }
                }
              } catch (e) {}
            })();
        """.trimIndent()
        (view ?: binding.pairWebView).evaluateJavascript(js, null)
    }

    /**
     * Runs only for login or MFA pages on the portal host. The page's own injector receives the
     * accounts as a JSON string, not as a parsed array.
     */
    private fun injectSavedAccountsOntoLogin(view: WebView?) {
        val savedJson = try {
            JSONArray().apply {
                app.keyStore.listSavedAccounts().forEach { acc ->
                    put(
                        JSONObject()
                            .put("username", acc.username)
                            .put("label", acc.label)
                            .put("keyId", acc.keyId),
                    )
                }
            }.toString()
        } catch (_: Exception) {
            "[]"
        }
        val accountsEsc = JSONObject.quote(savedJson)
        // Prefer the page's own saved-accounts injector; otherwise just unhide the saved-accounts strip.
        val js = """
            (function(){
              try {
                if (typeof window.__airlertInjectSavedAccounts === 'function') {
                  window.__airlertInjectSavedAccounts($accountsEsc);
                  return;
                }
                var host = document.getElementById('airlertLoginAccountChips')
                  || document.getElementById('airlert-login-browser-strip');
                if (!host) return;
                var strip = document.getElementById('airlert-login-browser-strip');
                if (strip) {
                  strip.classList.remove('airlert-login-strip--shell-hidden');
                  strip.removeAttribute('aria-hidden');
                  strip.style.display = '';
                }
              } catch (e) {}
            })();
        """.trimIndent()
        (view ?: binding.pairWebView).evaluateJavascript(js, null)
    }

    /**
     * A plain substring test on the lowercased URL, so these names also match when they appear in
     * a query string.
     */
    private fun isPortalWelcomeUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.contains("app_dashboard.php") ||
            u.contains("atom_dashboard.php") ||
            u.contains("portal_entry.php") ||
            u.contains("user_dashboard.php") ||
            u.contains("admin_dashboard.php") ||
            u.contains("iot_live/dashboard")
    }

    /**
     * claiming is set before the coroutine starts and cleared on every failure path; after a valid
     * token it stays set while finishSetup runs. The network call runs on the IO dispatcher, and
     * runCatching turns thrown errors into a status message.
     */
    private fun claimAndOpen(code: String) {
        if (claiming) return
        claiming = true
        binding.pairStatus.text = getString(R.string.autofill_checking)
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { app.api.claimPairingCode(code) }
            }
            r.onSuccess { res ->
                if (res.ok && res.keyId.isNotBlank() && res.secret.isNotBlank()) {
                    // Saving the label here lets finishSetup fall back to it when whoAmI returns a
                    // blank label.
                    if (res.label.isNotBlank()) app.keyStore.saveLabel(res.label)
                    binding.pairStatus.text = "Token received${if (res.label.isNotBlank()) res.label else ""} — connecting…"
                    finishSetup(res.keyId, res.secret)
                } else {
                    claiming = false
                    binding.pairStatus.text = res.message.ifBlank {
                        getString(R.string.autofill_no_token)
                    }
                }
            }
            r.onFailure { err ->
                claiming = false
                binding.pairStatus.text = getString(R.string.autofill_no_token) +
                    "\n(${err.message.orEmpty()})"
            }
        }
    }

    /**
     * The claimed credentials are checked with whoAmI before anything is stored, so a rejected or
     * failed check leaves the key store untouched and allows another claim.
     */
    private fun finishSetup(keyId: String, secret: String) {
        lifecycleScope.launch {
            val who = withContext(Dispatchers.IO) {
                runCatching { app.api.whoAmI(AppKeyStore.Credentials(keyId, secret)) }
            }
            who.onSuccess { w ->
                if (!w.ok) {
                    claiming = false
                    binding.pairStatus.text = getString(R.string.error_auth_failed)
                    return@onSuccess
                }
                // Credentials are saved before the worker, the service and the board are started,
                // so all three begin after the new key is stored.
                app.keyStore.save(
                    keyId,
                    secret,
                    w.label.ifBlank { app.keyStore.loadLabel() },
                )
                if (w.username.isNotBlank()) app.keyStore.saveUsername(w.username)
                AlertPollWorker.schedule(this@PairPortalActivity)
                AlertWatchService.start(this@PairPortalActivity)
                startActivity(Intent(this@PairPortalActivity, LiveBoardWebActivity::class.java))
                finish()
            }
            who.onFailure { err ->
                claiming = false
                binding.pairStatus.text =
                    getString(R.string.error_auth_failed) +
                        "\n" + err.message.orEmpty()
            }
        }
    }

    /**
     * WebView calls these methods on its own thread, so UI work is posted with runOnUiThread. Each
     * method starts by checking that the current page is on the portal host.
     */
    private inner class PairBridge {
        @JavascriptInterface
        fun onPairingCode(code: String?) {
            if (!isPortalPage(currentPageUrl)) return
            val c = code?.trim().orEmpty()
            // The trimmed code must be exactly six characters; its content is not checked here.
            if (c.length != 6) return
            runOnUiThread { claimAndOpen(c) }
        }

        @JavascriptInterface
        fun listSavedAccountsJson(): String = if (!isPortalPage(currentPageUrl)) "[]" else try {
            JSONArray().apply {
                app.keyStore.listSavedAccounts().forEach { acc ->
                    put(
                        JSONObject()
                            .put("keyId", acc.keyId)
                            .put("label", acc.label)
                            .put("username", acc.username),
                    )
                }
            }.toString()
        } catch (_: Exception) {
            "[]"
        }

        /** Stores the portal username reported by the login page. */
        @JavascriptInterface
        fun rememberPortalAccount(username: String?) {
            if (!isPortalPage(currentPageUrl)) return
            // Store errors are swallowed so the page script never sees an exception from this
            // call.
            try {
                app.keyStore.rememberPortalUsername(username.orEmpty())
            } catch (_: Exception) {
            }
        }

        @JavascriptInterface
        fun openSavedAccount(match: String?) {
            if (!isPortalPage(currentPageUrl)) return
            val needle = match?.trim().orEmpty()
            runOnUiThread {
                if (needle.isNotEmpty() && app.keyStore.switchToSavedAccount(needle)) {
                    try {
                        app.cookieJar.clear()
                    } catch (_: Exception) {
                    }
                    try {
                        CookieManager.getInstance().removeAllCookies(null)
                    } catch (_: Exception) {
                    }
                    AlertPollWorker.schedule(this@PairPortalActivity)
                    AlertWatchService.start(this@PairPortalActivity)
                    startActivity(Intent(this@PairPortalActivity, LiveBoardWebActivity::class.java))
                    finish()
                } else {
                    Toast.makeText(
                        this@PairPortalActivity,
                        "No saved token for that user — sign in to create one.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        @JavascriptInterface
        fun switchSavedAccount(match: String?) {
            openSavedAccount(match)
        }

        @JavascriptInterface
        fun changeAppKey() {
            // No-op on this screen.
        }
    }

    companion object {
        /**
         * Target of the one-time fallback and of the override in preferredPairUrl;
         * loadMirrorFallback compares it with pairPageUrl by exact string equality.
         */
        private const val MIRROR_PAIR_URL = "https://mirror.portal.example/php/live_board_pair_quick.php?embed=1"
    }
}
