/*
 * Hosts the live board web page in a WebView after trading the stored App Key for a board URL,
 * then keeps that page alive and reports on its health. Control enters at onCreate, which sets up
 * the WebView, its clients and the JavaScript bridge, starts background alert work and the network
 * watch, and then calls connectAndLoad. The URL that comes back from the session bridge is loaded,
 * and a 40-second boot watchdog waits for onPageFinished to set pageReady. While the activity is
 * resumed, a heartbeat loop pings the renderer, polls ARC status and posts events. The watchdog,
 * the ping check, onRenderProcessGone and onResume's wake check all lead to
 * restartAfterRendererDeath, which relaunches the process within a rate limit. When no network is
 * usable, the last remembered board URL is loaded from cache, or a native panel lists cached
 * messages, and a ring of shell events is mirrored to preferences for health reports.
 */
package com.ixdavan.airlertliveboard

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.bg.BatteryGuard
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.DownloadSaver
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import com.ixdavan.airlertliveboard.ui.MessageAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LiveBoardWebActivity : AppCompatActivity() {

    companion object {
        /**
         * All shell recovery state lives in this one private preferences file: the remembered
         * board URL, the shell logs, the last _cb token and the restart counters. Because it is on
         * disk, it survives the process kill done by restartAfterRendererDeath and is still there
         * for the next session.
         */
        private const val SHELL_PREFS = "airlert_shell_recovery"
        private const val PREF_LAST_BOARD_URL = "last_board_url"
        /**
         * Intent extra that withFocusDataId reads; only its digits are kept, and they are appended
         * to the board URL as a query parameter.
         */
        const val EXTRA_FOCUS_DATA_ID = "focus_data_id"
    }

    /**
     * Re-cast on every read; the rest of the class reaches the key store, the API client and the
     * cookie jar through it.
     */
    internal val app get() = application as AirlertLiveBoardApp
    internal lateinit var binding: ActivityLiveWebBinding
    internal var boardUrl: String? = null
    /**
     * Set only when onPageFinished sees a board URL, and cleared on every page start, main-frame
     * error and restart. It controls whether the renderer is pinged, the heartbeat interval, back
     * handling, and whether a network error may leave the page on screen.
     */
    internal var pageReady = false
    /**
     * Stops connectAndLoad from starting a second session bridge while one is running. The bridge
     * coroutine clears it when it ends, and handleNativeAccountSwitch forces it to false before it
     * rebridges.
     */
    private var bridging = false
    /**
     * Holds the pending reconnect, so scheduleReconnect replaces an earlier delayed reconnect
     * instead of stacking a new one on top of it.
     */
    private var reconnectJob: Job? = null
    /** Watchdog that detects the page never finishing boot. */
    private var bootWatchdogJob: Job? = null

    private val offlineAdapter = MessageAdapter()
    /**
     * Chooses which cache refreshOfflineList shows. "board" reads MessageFeedCache, and
     * "msg_centre" merges the cached outbound log with phone SMS and call entries.
     */
    private var offlineMode = "board"

    // Recent shell events, mirrored to prefs so the next session can report them.
    private val shellLog = ArrayDeque<String>()

    /**
     * Adds a timestamped line to the in-memory ring, trims the ring to its newest 220 entries, and
     * writes the whole joined ring to prefs on every call. A kill at any moment therefore still
     * leaves the latest lines on disk. Any exception is swallowed, so logging can never break the
     * caller.
     */
    private fun slog(msg: String) {
        try {
            val t = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())
            // The health report takes the same lock when it reads the ring, so it never sees the
            // ring halfway through a trim.
            val joined = synchronized(shellLog) {
                shellLog.addLast("$t $msg")
                while (shellLog.size > 220) shellLog.removeFirst()
                shellLog.joinToString("\n")
            }
            getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE)
                .edit().putString("shell_log_current", joined).apply()
        } catch (_: Exception) {}
    }

    /**
     * Moves the log left by the previous session into "shell_log_previous", keeping only its last
     * 60 lines under a header stamped with the current time. It then removes the current key, so
     * this session starts empty. If the earlier log is blank, the stored previous-session text is
     * left unchanged.
     */
    private fun rotateShellLog() {
        try {
            val prefs = getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE)
            val prior = prefs.getString("shell_log_current", "") ?: ""
            val ed = prefs.edit()
            if (prior.isNotBlank()) {
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date())
                ed.putString("shell_log_previous", "(session ended before $stamp)\n" + prior.lines().takeLast(60).joinToString("\n"))
            }
            ed.remove("shell_log_current").apply()
        } catch (_: Exception) {}
    }

    /**
     * Start of the current outage in epoch milliseconds, where 0 means no outage is being tracked.
     * noteOfflineOutage sets it only while it is still 0, so repeated calls keep the earliest
     * start time.
     */
    private var offlineSinceMs = 0L
    private var offlineNoticeJob: Job? = null

    /**
     * 5 × 60 × 1000 = 300000 ms of continuous outage must pass before the notice bar appears.
     */
    private val OFFLINE_NOTICE_AFTER_MS = 5L * 60L * 1000L

    /**
     * Mirrors whether the offline panel is showing. onReceivedError uses it to decide whether a
     * ready page may stay on screen, and back presses are absorbed while it is set.
     */
    var offlinePanelVisible = false

    // Heartbeat counters for the diagnostics report.
    private var hbOkCount = 0
    /**
     * These heartbeat counters are updated inside startHeartbeat's IO block and read by
     * healthVerdict on the main thread.
     */
    private var hbFailCount = 0
    private var lastHbOkMs = 0L
    private var lastHbError = ""
    /**
     * Time of the most recent renderer ping, where 0 means none is outstanding. A restart resets
     * it, so the freeze check never measures against a ping sent before the restart.
     */
    private var jsPingSentMs = 0L
    /**
     * Latest ARC status response, kept so showArcDialog can open without a network call. It stays
     * null until the first successful fetch.
     */
    private var lastArcJson: JSONObject? = null
    private var heartbeatJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Exposed to page JavaScript as "AirlertAndroid" and released in onDestroy.
     */
    private var bridge: AirlertAndroidBridge? = null

    /**
     * The result is ignored. askBestExperiencePermissions asks again on later calls for whatever
     * is still missing.
     */
    private val runtimePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* best effort */ }

    /**
     * The page's pending file-chooser callback. It is nulled as soon as it has been answered, so
     * each chooser request gets exactly one onReceiveValue.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Turns the picker result into the Uri array the WebView expects. A cancel or failure gives
     * null, a multi-item clipData takes priority over a single data Uri, and anything else goes to
     * the platform parser. For example, picking three images gives a clipData with itemCount 3,
     * which becomes a three-element array.
     */
    private val webFileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = filePathCallback ?: return@registerForActivityResult
            filePathCallback = null
            val data = result.data
            val uris: Array<Uri>? = when {
                result.resultCode != Activity.RESULT_OK -> null
                data?.clipData != null && data.clipData!!.itemCount > 0 -> {
                    val clip = data.clipData!!
                    Array(clip.itemCount) { clip.getItemAt(it).uri }
                }
                data?.data != null -> arrayOf(data.data!!)
                else -> WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
            }
            cb.onReceiveValue(uris)
        }

    /**
     * Without stored credentials, onCreate hands off to setup and returns before binding is
     * inflated. Members that use binding therefore rely on this check having passed, or they guard
     * with isInitialized or try.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!app.keyStore.hasCredentials()) {
            goSetup()
            return
        }
        binding = ActivityLiveWebBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the display awake for as long as this window is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Native offline panel
        setupOfflinePanel()

        // WebView cookies + third-party cookies.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)

        // The callbacks let page JavaScript open diagnostics, go back to setup, request
        // permissions, force an update check, and switch accounts natively.
        bridge = AirlertAndroidBridge(
            this,
            { startActivity(Intent(this, DiagActivity::class.java)) },
            { goSetup() },
            { askBestExperiencePermissions() },
            { maybeCheckAppUpdate(true) },
            { match, swapped -> handleNativeAccountSwitch(match, swapped) },
        )

        binding.webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // The first cache mode depends on connectivity at creation time. With no usable
                // network, the WebView serves cached resources even when they are stale, and that
                // is what lets a board loaded earlier open offline. applyOfflineAwareCacheMode
                // applies the same rule again later.
                cacheMode = if (isNetworkUsable()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
                loadsImagesAutomatically = true
                // Tokens appended to the stock user agent identify the shell and its app version
                // name to the server.
                userAgentString = "$userAgentString AirlertAndroidShell/1 AIRlertLIVE/${BuildConfig.VERSION_NAME}"
            }
            addJavascriptInterface(bridge!!, "AirlertAndroid")

            webChromeClient = object : WebChromeClient() {
                // Any earlier callback that was never answered is answered with null first, so
                // each request still receives exactly one answer before the new one is stored.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    try {
                        this@LiveBoardWebActivity.filePathCallback?.onReceiveValue(null)
                    } catch (_: Exception) {}
                    this@LiveBoardWebActivity.filePathCallback = filePathCallback
                    return try {
                        // If the WebView supplies no params, a GET_CONTENT picker limited to
                        // openable images is used instead.
                        val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                        webFileChooser.launch(intent)
                        true
                    } catch (e: Exception) {
                        slog("fileChooser failed: ${e.message}")
                        this@LiveBoardWebActivity.filePathCallback?.onReceiveValue(null)
                        this@LiveBoardWebActivity.filePathCallback = null
                        Toast.makeText(
                            this@LiveBoardWebActivity,
                            "Could not open gallery — paste a photo URL in Board look instead.",
                            Toast.LENGTH_LONG,
                        ).show()
                        false
                    }
                }
            }

            // blob: and data: URLs exist only inside the page and cannot be passed to an outside
            // browser, so the user is pointed to the board's own export. Every other URL goes to
            // DownloadSaver.openInBrowser, and a failure to open it is shown as a toast.
            setDownloadListener { url, _, _, _, _ ->
                val u = url ?: ""
                if (u.startsWith("blob:", ignoreCase = true) || u.startsWith("data:", ignoreCase = true)) {
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Use Export / Save in the board — the file will go to Downloads.",
                        Toast.LENGTH_LONG,
                    ).show()
                    return@setDownloadListener
                }
                if (DownloadSaver.openInBrowser(this@LiveBoardWebActivity, u)) {
                    DownloadSaver.toastOpenedBrowser(this@LiveBoardWebActivity)
                } else {
                    Toast.makeText(this@LiveBoardWebActivity, "Could not open download in browser", Toast.LENGTH_LONG).show()
                }
            }

            webViewClient = object : WebViewClient() {
                // Returning false keeps a navigation inside the WebView. Blank URLs also stay in.
                // Any other host is sent to an outside app through ACTION_VIEW and returns true,
                // or falls back to loading in the app when no activity can handle it.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val u = request?.url?.toString().orEmpty()
                    if (u.isBlank()) return false
                    val host = request?.url?.host.orEmpty()
                    // Only the portal's domain and the board's own host stay in the app, where the bridge is exposed.
                    val boardHost = Uri.parse(boardUrl.orEmpty()).host.orEmpty()
                    if (host == "board-portal.example" || host.endsWith(".board-portal.example")) return false
                    if (boardHost.isNotEmpty() && host.equals(boardHost, ignoreCase = true)) return false
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, request!!.url))
                        true
                    } catch (_: Exception) {
                        false
                    }
                }

                // Every navigation, including reloads and about:blank, drops pageReady until
                // onPageFinished recognises the board again.
                override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                    binding.progress.visibility = View.VISIBLE
                    pageReady = false
                    slog("pageStarted ${url?.substringAfterLast('/')?.take(60)}")
                    setStatus("Loading LIVE board…")
                }

                // The bridge flags are injected after every finished page, before the URL is
                // classified. A login page means the session lapsed, so a new bridge is scheduled.
                // A board page sets ready and stops the watchdog. The user-ops page and other
                // pages only change the status text.
                override fun onPageFinished(view: WebView?, url: String?) {
                    binding.progress.visibility = View.GONE
                    injectBridgeHint()
                    val u = url.orEmpty()
                    updateReturnBoardChrome(u)
                    when {
                        u.contains("login.php", ignoreCase = true) -> {
                            setStatus("Session expired — reconnecting…")
                            scheduleReconnect(800)
                        }
                        // A URL that contains iot_live/saved-messages.html is deliberately not
                        // counted as ready, so the boot watchdog keeps running while saved
                        // messages are on screen.
                        u.contains("iot_live", ignoreCase = true) && !u.contains("saved-messages", ignoreCase = true) -> {
                            pageReady = true
                            bootWatchdogJob?.cancel()
                            slog("pageFinished BOARD READY")
                            // Never cover the working dashboard.
                            hideNativeOfflinePanel()
                            // A board that finishes loading while offline came from the cache. The
                            // outage clock is started rather than cleared, so the notice bar can
                            // still appear.
                            if (isNetworkUsable()) {
                                clearOfflineOutage()
                                setStatus("Live")
                            } else {
                                noteOfflineOutage()
                                setStatus("Dashboard · using device copy")
                            }
                            // These delayed prompts are queued on every board-ready load, spaced
                            // at 20 s, 32 s and 45 s so they do not pile onto a page that has just
                            // appeared. The update check still returns early unless
                            // AppUpdateChecker.shouldCheckNow allows it.
                            binding.root.postDelayed({ askBestExperiencePermissions() }, 20_000)
                            binding.root.postDelayed({
                                if (!isFinishing && !isDestroyed) BatteryGuard.promptOnce(this@LiveBoardWebActivity)
                            }, 32_000)
                            binding.root.postDelayed({
                                if (!isFinishing && !isDestroyed) {
                                    maybeCheckAppUpdate(force = false)
                                }
                            }, 45_000)
                        }
                        u.contains("user_ops_dashboard", ignoreCase = true) -> {
                            setStatus("User Ops — tap ← Board to return")
                        }
                        else -> {
                            // Shows the last path segment, or "portal" when the URL ends in a
                            // slash.
                            setStatus("Connected · ${u.substringAfterLast('/').ifBlank { "portal" }}")
                        }
                    }
                }

                // Only main-frame errors are handled; subresource failures fall through untouched.
                // When a board is already ready and the panel is hidden, the error is logged as an
                // outage and reported, but the page stays, so one dropped request never blanks a
                // working dashboard.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) {
                        if (pageReady && !offlinePanelVisible) {
                            noteOfflineOutage()
                            setStatus("Dashboard kept on screen")
                            reportFail(error?.description?.toString() ?: "webview error (cached)")
                            return
                        }
                        // From here on, the page is treated as lost. It is replaced with
                        // about:blank before the code decides what to show next.
                        pageReady = false
                        val desc = error?.description?.toString().orEmpty()
                        slog("webError ${desc.take(80)}")
                        reportFail(desc.ifBlank { "webview error" })
                        val failUrl = request.url?.toString().orEmpty()
                        try { view?.loadUrl("about:blank") } catch (_: Exception) {}
                        // Offline branch: a failed saved-messages page falls back to the native
                        // panel, and any other failure tries the remembered board URL from cache.
                        if (!isNetworkUsable()) {
                            noteOfflineOutage()
                            applyOfflineAwareCacheMode()
                            if (failUrl.contains("saved-messages", ignoreCase = true)) {
                                showNativeOfflinePanel("Dashboard · saved messages")
                            } else {
                                val cached = lastBoardUrl()
                                // The check against the last 24 characters of the cached URL
                                // prevents a loop. If the URL that just failed is the cached board
                                // itself, loading it again would fail the same way, so the panel
                                // is shown instead.
                                if (!cached.isNullOrBlank() && !failUrl.contains(cached.takeLast(24))) {
                                    setStatus("Opening dashboard from device…")
                                    view?.loadUrl(cached)
                                } else {
                                    showNativeOfflinePanel("Dashboard · no internet on boot")
                                }
                            }
                            return
                        }
                        // Online but failing: the bridge is retried after 1.5 s, and
                        // scheduleReconnect cancels any retry that was already pending.
                        setStatus("Connection error — retrying…")
                        scheduleReconnect(1500)
                    }
                }

                // Returning true tells the WebView the app has dealt with the lost renderer, so
                // the WebView does not end the app by itself. The restart routine then relaunches
                // the activity in a fresh process, subject to its rate limit.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    slog("RENDERER GONE crash=${detail?.didCrash() == true}")
                    reportFail("webview renderer gone (crash=${detail?.didCrash() == true}) — restarting")
                    restartAfterRendererDeath("Board engine restarted — reloading…")
                    return true
                }
            }
        }

        binding.btnMenu.setOnClickListener { v -> showMenu(v) }
        binding.btnHealthReport.setOnClickListener { copyHealthReport() }
        binding.btnArcStatus.setOnClickListener { showArcDialog() }
        binding.btnReturnBoard.setOnClickListener { returnToLiveBoardFromSidePage() }

        // This must run before the first slog of the session. Otherwise slog would overwrite the
        // stored current log with this session's ring before it could be kept as the previous
        // session.
        rotateShellLog()
        slog("onCreate apk=${BuildConfig.VERSION_NAME} android=${Build.VERSION.RELEASE}")
        // Alert polling and the watch service are started on every create, whether or not the
        // board later loads.
        AlertPollWorker.schedule(this)
        AlertWatchService.start(this)
        registerNetworkWatch()
        // Being offline at launch starts the outage clock immediately. connectAndLoad still runs
        // and falls back to the cached URL if the bridge fails.
        if (!isNetworkUsable()) {
            noteOfflineOutage()
            setStatus("Dashboard · no internet on boot")
        }
        connectAndLoad()
    }

    /**
     * When the page is ready, it is told it was viewed, and a trivial evaluation probes the
     * renderer. If that callback has not arrived within 8 s, the renderer is treated as dead after
     * being in the background. When the page is not ready and no bridge is running, a reconnect
     * fires after 15 s if it is still not ready then.
     */
    override fun onResume() {
        super.onResume()
        AlertNotifier.onBoardVisible()
        startHeartbeat()
        refreshArcTick()
        if (pageReady) {
            binding.webView.evaluateJavascript(
                "try{if(window.AirlertAndroid&&window.AirlertAndroid.markLiveBoardViewed){window.AirlertAndroid.markLiveBoardViewed();}}catch(e){}",
                null,
            )
            var pong = false
            // The evaluation callback and the delayed check both run on the main thread, so the
            // captured flag needs no locking.
            try { binding.webView.evaluateJavascript("1") { pong = true } } catch (_: Exception) {}
            binding.root.postDelayed({
                if (!pong && !isDestroyed && !isFinishing) {
                    slog("onResume: renderer dead after background — restarting")
                    restartAfterRendererDeath("Waking board…")
                }
            }, 8000)
        } else if (boardUrl != null && !bridging) {
            binding.root.postDelayed({
                if (!pageReady && !bridging && !isDestroyed && !isFinishing) {
                    slog("onResume: page still not ready after 15s — auto reconnect")
                    scheduleReconnect(200)
                }
            }, 15000)
        }
    }

    /**
     * The heartbeat runs only while the activity is in the foreground; onResume starts a fresh
     * loop.
     */
    override fun onPause() {
        AlertNotifier.onBoardHidden()
        heartbeatJob?.cancel()
        heartbeatJob = null
        super.onPause()
    }

    /**
     * Callbacks, jobs and the bridge are released before the WebView is destroyed. The try also
     * absorbs the case where onCreate returned before binding was set.
     */
    override fun onDestroy() {
        unregisterNetworkWatch()
        reconnectJob?.cancel()
        bootWatchdogJob?.cancel()
        offlineNoticeJob?.cancel()
        bridge?.release()
        try { binding.webView.destroy() } catch (_: Exception) {}
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While the panel is showing, back never leaves the screen. It hides the panel only when
        // the board behind it is ready, and otherwise does nothing.
        if (offlinePanelVisible) {
            if (pageReady) hideNativeOfflinePanel()
            return
        }
        // Web history is walked back first, and the activity closes only when there is no earlier
        // page.
        if (::binding.isInitialized && binding.webView.canGoBack()) binding.webView.goBack() else super.onBackPressed()
    }

    /**
     * The reload item clears the HTTP cache and forgets last_cb. The next successful bridge with
     * any _cb value then counts as new and clears the cache once more.
     */
    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor, android.view.Gravity.END)
        popup.menuInflater.inflate(R.menu.live_web_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_debug_snapshot -> { copyDebugSnapshot(); true }
                R.id.action_reload -> {
                    binding.webView.clearCache(true)
                    getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE).edit().remove("last_cb").apply()
                    binding.webView.reload(); true
                }
                R.id.action_rebridge -> { connectAndLoad(); true }
                R.id.action_saved_messages -> { openSavedMessagesOffline(); true }
                R.id.action_simple_feed -> { startActivity(Intent(this, LiveBoardActivity::class.java)); true }
                R.id.action_diag -> { startActivity(Intent(this, DiagActivity::class.java)); true }
                R.id.action_change_key -> { goSetup(); true }
                R.id.action_check_update -> { maybeCheckAppUpdate(force = true); true }
                R.id.action_open_apk_download -> { DownloadSaver.openInBrowser(this, AppUpdateChecker.apkPageUrl()); DownloadSaver.toastOpenedBrowser(this); true }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Calls that are not forced stay silent unless an update exists, while forced calls toast
     * every outcome. markChecked runs even when the fetch returns null, so a failed check still
     * counts toward the check timing.
     */
    private fun maybeCheckAppUpdate(force: Boolean) {
        if (!AppUpdateChecker.shouldCheckNow(this, force)) return
        if (force) Toast.makeText(this, "Checking for app update…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val remote = AppUpdateChecker.fetchRemote()
            AppUpdateChecker.markChecked(this@LiveBoardWebActivity)
            if (remote == null) {
                if (force) Toast.makeText(this@LiveBoardWebActivity, "Could not reach the update page right now.", Toast.LENGTH_LONG).show()
                return@launch
            }
            if (remote.versionCode > BuildConfig.VERSION_CODE) AppUpdateChecker.showUpdateDialog(this@LiveBoardWebActivity, remote)
            else if (force) Toast.makeText(this@LiveBoardWebActivity, "You are on the latest app (${BuildConfig.VERSION_NAME}).", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Missing credentials send the user to setup, and a bridge already in progress turns the call
     * into a logged no-op. Menus, reconnects, retries and account switches can therefore all call
     * it freely. The bridge runs on IO, and the result is handled back on the main dispatcher of
     * lifecycleScope.
     */
    internal fun connectAndLoad() {
        val creds = app.keyStore.load() ?: run { goSetup(); return }
        if (bridging) { slog("bridge skipped (already in progress)"); return }
        bridging = true
        slog("bridge start")
        setStatus("Authenticating App Key…")
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val bridged = withContext(Dispatchers.IO) {
                FetchSessionBridge(this@LiveBoardWebActivity).invoke(creds)
            }
            bridging = false
            bridged.onSuccess { result ->
                boardUrl = result.boardUrl
                rememberBoardUrl(result.boardUrl)
                rememberAccount(result.username, "", result.label, result.keyId)
                lifecycleScope.launch(Dispatchers.IO) { rememberWhoAmI(creds, result) }
                warmOutboundCache()
                slog("bridge OK user=${result.username}")
                setStatus("Key OK · ${result.username} · opening board…")
                // Cookies set during the bridge are written to persistent storage before the board
                // loads, so they survive the process kill that a restart performs.
                CookieManager.getInstance().flush()
                // The _cb query value is compared with the one stored last. When they differ, the
                // WebView cache is cleared once and the new value is stored. For example, a URL
                // ending "&_cb=42" with last_cb "41" clears the cache and stores "42". A URL
                // without _cb leaves the cache and the stored value alone.
                val cb = Regex("[?&]_cb=([^&]+)").find(result.boardUrl)?.groupValues?.get(1).orEmpty()
                val prefs = getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE)
                val lastCb = prefs.getString("last_cb", null)
                if (cb.isNotBlank() && cb != lastCb) {
                    slog("cache cleared (_cb $lastCb -> $cb)")
                    binding.webView.clearCache(true)
                    prefs.edit().putString("last_cb", cb).apply()
                }
                applyOfflineAwareCacheMode()
                binding.webView.loadUrl(withFocusDataId(result.boardUrl))
                // Each board load, online or cached, restarts the 40-second readiness window.
                startBootWatchdog()
            }.onFailure { e ->
                binding.progress.visibility = View.GONE
                slog("bridge FAIL ${e.message?.take(90)}")
                reportFail(e.message ?: "session bridge failed")
                val cached = lastBoardUrl()
                if (!isNetworkUsable()) {
                    noteOfflineOutage()
                    if (!cached.isNullOrBlank()) {
                        boardUrl = cached
                        applyOfflineAwareCacheMode()
                        setStatus("Dashboard · opening from device…")
                        binding.webView.loadUrl(withFocusDataId(cached))
                        startBootWatchdog()
                    } else {
                        showNativeOfflinePanel("Dashboard · no internet on boot")
                    }
                } else {
                    setStatus("Reconnect failed: ${e.message}")
                    scheduleReconnect(3000)
                }
            }
        }
    }

    /**
     * reconnectAfterDelay runs in lifecycleScope, so a pending reconnect is cancelled when the
     * activity is destroyed, as well as by the next call here.
     */
    internal fun scheduleReconnect(delayMs: Long) {
        reconnectJob?.cancel()
        reconnectJob = lifecycleScope.launch {
            reconnectAfterDelay(this@LiveBoardWebActivity, delayMs)
        }
    }

    /**
     * If no board-ready onPageFinished arrives within 40 s of a load, the full process restart is
     * triggered. Any board-ready page cancels the job.
     */
    internal fun startBootWatchdog() {
        bootWatchdogJob?.cancel()
        bootWatchdogJob = lifecycleScope.launch {
            delay(40_000)
            if (isActive && !pageReady) {
                slog("bootWatchdog FIRED (page not ready after 40s)")
                reportFail("board boot watchdog: page never became ready — restarting WebView")
                restartAfterRendererDeath("Board did not load — restarting…")
            }
        }
    }

    /**
     * Time of the last renderer answer. pingRenderer compares it with jsPingSentMs to spot a ping
     * that was never answered.
     */
    private var lastJsPongMs = 0L

    /**
     * Throttles ARC status fetches to at most one every 110 s.
     */
    private var lastArcFetchMs = 0L

    /**
     * Stored in prefs rather than in a field because each restart kills the process. An in-memory
     * count would be back at zero every time, and the limit in restartAfterRendererDeath could
     * never be reached.
     */
    private var rendererRestarts: Int
        get() = getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE).getInt("restarts", 0)
        set(v) { getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE).edit().putInt("restarts", v).apply() }
    private var lastRendererRestartMs: Long
        get() = getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE).getLong("last_restart_ms", 0L)
        set(v) { getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE).edit().putLong("last_restart_ms", v).apply() }

    /** Sends a trivial JS evaluation; restarts the board if the previous one never answered. */
    private fun pingRenderer() {
        if (!pageReady) return
        val now = System.currentTimeMillis()
        // Fires only when the outstanding ping is unanswered and already over 70 s old at the
        // moment of this call. Any call that does not fire replaces jsPingSentMs with now. For
        // example, a ping at T with no answer restarts at a call at T+80, but a call at T+25 just
        // sends a fresh ping.
        if (jsPingSentMs > 0L && lastJsPongMs < jsPingSentMs && now - jsPingSentMs > 70_000L) {
            reportFail("webview renderer unresponsive (no JS pong) — restarting")
            restartAfterRendererDeath("Board frozen — restarting…")
            return
        }
        jsPingSentMs = now
        try {
            binding.webView.evaluateJavascript("1") {
                lastJsPongMs = System.currentTimeMillis()
                // An answered ping resets the persisted restart counter, so the limit counts only
                // restarts with no healthy renderer between them.
                if (rendererRestarts != 0) rendererRestarts = 0
            }
        } catch (_: Exception) {}
    }

    /** Schedules a relaunch of this activity and kills the process, up to 4 times per 10 minutes. */
    private fun restartAfterRendererDeath(statusMsg: String) {
        val now = System.currentTimeMillis()
        if (now - lastRendererRestartMs > 600_000L) rendererRestarts = 0
        lastRendererRestartMs = now
        rendererRestarts = rendererRestarts + 1
        if (rendererRestarts > 4) {
            slog("restart limit hit ($rendererRestarts) — giving up")
            setStatus("Board keeps crashing — use menu → Simple feed, or reboot the device")
            return
        }
        slog("restart #$rendererRestarts (full process): $statusMsg")
        setStatus(statusMsg)
        pageReady = false
        jsPingSentMs = 0L
        lastJsPongMs = 0L
        // Runs after the current callback has returned. An RTC alarm 900 ms ahead relaunches this
        // activity in a new, cleared task after the process is killed, and FLAG_CANCEL_CURRENT on
        // request code 42 replaces any earlier pending relaunch.
        binding.root.post {
            try {
                val intent = Intent(this, LiveBoardWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val pi = PendingIntent.getActivity(
                    applicationContext, 42, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 900L, pi)
            } catch (_: Exception) {}
            try { finishAffinity() } catch (_: Exception) {}
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * The timestamp is set before the fetch, so a failure still waits 110 s before the next try.
     * Failures leave lastArcJson and the shown status unchanged.
     */
    private fun refreshArcTick() {
        val now = System.currentTimeMillis()
        if (now - lastArcFetchMs < 110_000) return
        lastArcFetchMs = now
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val json = runCatching { app.api.arcStatus(creds) }.getOrNull() ?: return@launch
            lastArcJson = json
            // refreshArcStatus updates views, so it is sent back to the main dispatcher.
            launch(Dispatchers.Main) {
                refreshArcStatus(json)
            }
        }
    }

    /**
     * Built only from the cached JSON. For each link, it shows provider and account, a status
     * line, an optional live-since time and the recent interactions. Each message is cut to 80
     * characters, with a response time shown when response_seconds is 0 or more, and links are
     * separated by a blank line.
     */
    private fun showArcDialog() {
        val json = lastArcJson
        val links = json?.optJSONArray("links")
        val sb = StringBuilder()
        if (json == null || links == null || links.length() == 0) {
            sb.append("No ARC is configured for this account's hubs.")
        } else {
            for (i in 0 until links.length()) {
                val l = links.optJSONObject(i) ?: continue
                sb.append(l.optString("provider", "ARC")).append(" · account ")
                    .append(l.optString("account_id")).append('\n')
                sb.append(if (l.optBoolean("systems_ok")) "Status: LIVE · systems OK" else "Status: LIVE · CHECK CONFIG").append('\n')
                val since = l.optString("live_since")
                if (since.isNotBlank()) sb.append("Live since: ").append(since).append('\n')
                val recent = l.optJSONArray("recent")
                if (recent != null && recent.length() > 0) {
                    sb.append("\nLast ARC interactions:\n")
                    for (j in 0 until recent.length()) {
                        val r = recent.optJSONObject(j) ?: continue
                        sb.append("• ").append(r.optString("sent_at")).append(' ')
                            .append(r.optString("message").take(80))
                        sb.append(if (r.optBoolean("success")) " (sent" else " (SEND FAILED")
                        if (r.optBoolean("responded")) {
                            sb.append(", ARC responded")
                            val secs = r.optInt("response_seconds", -1)
                            if (secs >= 0) sb.append(" in ").append(secs).append("s")
                        } else sb.append(", no ARC response yet")
                        sb.append(")\n")
                    }
                } else sb.append("\nNo outbound ARC messages recorded yet.\n")
                if (i < links.length() - 1) sb.append('\n')
            }
        }
        AlertDialog.Builder(this)
            .setTitle("ARC status")
            .setMessage(sb.toString().trim())
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * The loop waits 25 s when the page is ready and 12 s when it is not. Each pass pings the
     * renderer and refreshes ARC before checking credentials. Without credentials the rest is
     * skipped and the tick is not counted. Counted ticks post a heartbeat, every 5th also calls
     * sessionBridge, and every 20th refreshes the outbound log cache. When ready, that is every
     * 125 s and 500 s.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            var ticks = 0
            while (isActive) {
                delay(if (pageReady) 25_000 else 12_000)
                pingRenderer()
                refreshArcTick()
                val creds = app.keyStore.load() ?: continue
                ticks++
                withContext(Dispatchers.IO) {
                    runCatching {
                        // Classifies the active network as wifi, cellular, other or none, in the
                        // same way as nativeDebugInfo.
                        val netType = run {
                            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val n = cm.activeNetwork
                            val caps = n?.let { cm.getNetworkCapabilities(it) }
                            when {
                                caps == null -> "none"
                                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                                else -> "other"
                            }
                        }
                        app.api.postEvent(
                            creds,
                            JSONObject()
                                .put("event_type", "bg_heartbeat")
                                .put("severity", "info")
                                .put("message", "webview_ready=${pageReady} bridging=${bridging} url=${boardUrl.orEmpty().takeLast(40)}")
                                .put("apk_version", BuildConfig.VERSION_NAME)
                                .put("network_type", netType)
                                .put("webview_ready", pageReady)
                                .put("bridging", bridging)
                        )
                        hbOkCount++
                        lastHbOkMs = System.currentTimeMillis()
                    }.onFailure {
                        hbFailCount++
                        lastHbError = it.message?.take(120).orEmpty()
                    }
                    if (ticks % 5 == 0) {
                        runCatching { app.api.sessionBridge(creds) }
                    }
                    if (ticks % 20 == 0) {
                        runCatching { OutboundLogCache.save(this@LiveBoardWebActivity, app.api.outboundLogs(creds, 80).messages) }
                    }
                }
            }
        }
    }

    /**
     * Network callbacks arrive off the main thread, so each one hops to the UI thread. onAvailable
     * clears the outage and reconnects only when the board is not ready. onLost updates the cache
     * mode and status but leaves whatever is on screen.
     */
    private fun registerNetworkWatch() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val req = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    applyOfflineAwareCacheMode()
                    clearOfflineOutage()
                    if (!pageReady) {
                        setStatus("Network back — reconnecting…")
                        scheduleReconnect(600)
                    } else if (!offlinePanelVisible) {
                        setStatus("Live")
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    applyOfflineAwareCacheMode()
                    noteOfflineOutage()
                    setStatus(
                        if (!pageReady && !offlinePanelVisible) "Waiting for internet…"
                        else "Dashboard · waiting for internet…",
                    )
                }
            }
        }
        networkCallback = cb
        try { cm.registerNetworkCallback(req, cb) } catch (_: Exception) {}
    }

    private fun unregisterNetworkWatch() {
        val cb = networkCallback ?: return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {}
        networkCallback = null
    }

    /**
     * Checks only the INTERNET capability of the active network, not VALIDATED. A network that has
     * no working route still counts as usable here.
     */
    internal fun isNetworkUsable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Sets window flags after every finished page so the page's scripts can tell they are running
     * inside the Android shell, and keeps its service worker and saved-message sync switched on.
     */
    private fun injectBridgeHint() {
        val js = """
            (function(){
              try {
                window.__AIRLERT_LIVE_NATIVE = true;
                window.__airlertLiveNative = 1;
                window.__AIRLERT_ANDROID_SHELL = true;
                window.__airlertApkUltraMinimal = 0;
                /* Keep SW ON so Saved Messages + board shell work with no internet. */
                window.__airlertSkipSwRegisterOnApk = 0;
                window.__airlertSkipSavedMsgBgSync = 0;
              } catch(e) {}
            })();
        """.trimIndent()
        binding.webView.evaluateJavascript(js, null)
    }

    internal fun applyOfflineAwareCacheMode() {
        try {
            binding.webView.settings.cacheMode =
                if (isNetworkUsable()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        } catch (_: Exception) {}
    }

    /**
     * A stored value that does not start with "http" is treated as absent, as is any preference
     * read that throws.
     */
    internal fun lastBoardUrl(): String? =
        try {
            getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE)
                .getString(PREF_LAST_BOARD_URL, null)
                ?.takeIf { it.startsWith("http") }
        } catch (_: Exception) {
            null
        }

    /**
     * Only values that start with "http" are stored, matching what lastBoardUrl accepts.
     */
    private fun rememberBoardUrl(url: String) {
        if (!url.startsWith("http")) return
        try {
            getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_LAST_BOARD_URL, url)
                .apply()
        } catch (_: Exception) {}
    }

    internal fun withFocusDataId(url: String): String {
        val focus = intent?.getStringExtra(EXTRA_FOCUS_DATA_ID)?.filter { it.isDigit() }.orEmpty()
        if (focus.isEmpty() || focus.length > 20) return url
        if (url.contains("focus_data_id=")) return url
        val sep = if (url.contains('?')) '&' else '?'
        return "$url${sep}focus_data_id=$focus"
    }

    internal fun noteOfflineOutage() {
        // Each call re-arms the notice timer, which cancels the previous timer job.
        if (offlineSinceMs <= 0L) offlineSinceMs = System.currentTimeMillis()
        armOfflineNoticeTimer()
    }

    /**
     * Clears the outage start and the timer and hides the notice bar. The try covers calls made
     * before binding exists.
     */
    private fun clearOfflineOutage() {
        offlineSinceMs = 0L
        offlineNoticeJob?.cancel()
        offlineNoticeJob = null
        try {
            binding.offlineNoticeBar.visibility = View.GONE
            binding.offlineNoticeBar.text = ""
        } catch (_: Exception) {}
    }

    /**
     * Re-evaluates every 15 s. For example, with the outage starting 390 s ago, the bar reads "...
     * for 6m 30s ...". The loop ends when the network returns, the outage is cleared or the job is
     * cancelled. If the network is usable when it ends, the outage is cleared.
     */
    private fun armOfflineNoticeTimer() {
        if (offlineSinceMs <= 0L) return
        offlineNoticeJob?.cancel()
        offlineNoticeJob = lifecycleScope.launch {
            while (isActive && offlineSinceMs > 0L && !isNetworkUsable()) {
                val missingFor = System.currentTimeMillis() - offlineSinceMs
                if (missingFor >= OFFLINE_NOTICE_AFTER_MS) {
                    binding.offlineNoticeBar.visibility = View.VISIBLE
                    binding.offlineNoticeBar.text =
                        "${getString(R.string.offline_notice_prefix)} for ${formatMissingDuration(missingFor)} — dashboard still on this device"
                } else {
                    binding.offlineNoticeBar.visibility = View.GONE
                }
                delay(15_000)
            }
            if (isNetworkUsable()) clearOfflineOutage()
        }
    }

    /**
     * Whole seconds, split into hours, minutes and seconds, with only the two largest non-zero
     * units shown. For example, 3725000 ms is 3725 s, giving "1h 2m". 95000 ms gives "1m 35s" and
     * 42000 ms gives "42s". A negative value clamps to "0s".
     */
    private fun formatMissingDuration(ms: Long): String {
        val totalSec = (ms / 1000L).coerceAtLeast(0L)
        val h = totalSec / 3600L
        val m = (totalSec % 3600L) / 60L
        val s = totalSec % 60L
        return when {
            h > 0L -> "${h}h ${m}m"
            m > 0L -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }

    /**
     * Retry hides the panel first. Online it clears the outage and rebridges. Offline it loads the
     * remembered URL straight from cache without a bridge, or shows the panel again when nothing
     * is remembered.
     */
    private fun setupOfflinePanel() {
        binding.offlineList.layoutManager = LinearLayoutManager(this)
        binding.offlineList.adapter = offlineAdapter
        binding.btnOfflineRetry.setOnClickListener {
            hideNativeOfflinePanel()
            if (isNetworkUsable()) {
                clearOfflineOutage()
                connectAndLoad()
            } else {
                val cached = lastBoardUrl()
                if (!cached.isNullOrBlank()) {
                    applyOfflineAwareCacheMode()
                    binding.webView.loadUrl(cached)
                    setStatus("Opening dashboard from device…")
                } else {
                    showNativeOfflinePanel("Dashboard · still no internet")
                }
            }
        }
        binding.btnOfflineBoard.setOnClickListener {
            offlineMode = "board"
            refreshOfflineList()
        }
        binding.btnOfflineMsgCentre.setOnClickListener {
            offlineMode = "msg_centre"
            refreshOfflineList()
            askBestExperiencePermissions()
        }
        binding.btnOfflineSettings.setOnClickListener {
            startActivity(Intent(this, DiagActivity::class.java))
        }
    }

    /**
     * Marks the outage and fills the panel from the current offline mode. The WebView is hidden
     * with INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    fun showNativeOfflinePanel(status: String? = null) {
        offlinePanelVisible = true
        noteOfflineOutage()
        binding.offlineTitle.text = getString(R.string.offline_panel_title)
        binding.offlineAccount.text = AccountProfileStore.displayLine(this)
        refreshOfflineList()
        binding.offlinePanel.visibility = View.VISIBLE
        binding.webView.visibility = View.INVISIBLE
        setStatus(status ?: "Dashboard · on this device")
    }

    /**
     * In msg_centre mode, rows are the cached portal log, then up to 40 SMS and 30 call entries
     * from the phone, appended in that order. The subtitle shows the portal copy's save time when
     * there is one. In board mode, the cached feed is shown with its save time. An empty list
     * shows the empty-state text instead.
     */
    private fun refreshOfflineList() {
        binding.offlineAccount.text = AccountProfileStore.displayLine(this)
        val rows: List<LiveMessage>
        val whenLabel: String?
        if (offlineMode == "msg_centre") {
            val portal = OutboundLogCache.load(this)
            val merged = ArrayList<LiveMessage>()
            portal?.messages?.let { merged.addAll(it) }
            merged.addAll(DevicePermissions.recentSmsMessages(this, 40))
            merged.addAll(DevicePermissions.recentCallMessages(this, 30))
            rows = merged
            whenLabel = portal?.let {
                try {
                    // The save time is formatted as day, short month, hours and minutes, and
                    // "earlier" is used if formatting throws.
                    SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date(it.savedAtMs))
                } catch (_: Exception) {
                    "earlier"
                }
            }
            binding.offlineSubtitle.text = when {
                rows.isNotEmpty() && whenLabel != null ->
                    "Twilio / FP Message Centre + phone logs · portal copy $whenLabel"
                rows.isNotEmpty() -> "Phone SMS / call log on this device"
                else -> getString(R.string.offline_empty_msg_centre)
            }
            binding.offlineEmpty.text = getString(R.string.offline_empty_msg_centre)
        } else {
            val snap = MessageFeedCache.load(this)
            rows = snap?.messages ?: emptyList()
            whenLabel = snap?.let {
                try {
                    SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date(it.savedAtMs))
                } catch (_: Exception) {
                    "earlier"
                }
            }
            binding.offlineSubtitle.text = whenLabel?.let { "Board messages kept on device · last saved $it" }
                ?: getString(R.string.offline_panel_subtitle)
            binding.offlineEmpty.text = getString(R.string.offline_empty)
        }
        if (rows.isNotEmpty()) {
            offlineAdapter.submit(rows)
            binding.offlineList.visibility = View.VISIBLE
            binding.offlineEmpty.visibility = View.GONE
        } else {
            offlineAdapter.submit(emptyList())
            binding.offlineList.visibility = View.GONE
            binding.offlineEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * Only changes visibility and the flag; the status text keeps its value.
     */
    private fun hideNativeOfflinePanel() {
        offlinePanelVisible = false
        binding.offlinePanel.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
    }

    /**
     * The full profile always goes to AccountProfileStore. A blank username or label is not
     * written to the key store, so an earlier value there is kept.
     */
    fun rememberAccount(username: String, role: String, label: String, keyId: String) {
        AccountProfileStore.save(this, username, role, label, keyId)
        if (username.isNotBlank()) {
            try { app.keyStore.saveUsername(username) } catch (_: Exception) {}
        }
        if (label.isNotBlank()) try { app.keyStore.saveLabel(label) } catch (_: Exception) {}
    }

    /**
     * The cookie jar is cleared and the page blanked first, so the old account's page does not
     * stay loaded. bridging is forced to false, because otherwise a bridge for the old account
     * would turn connectAndLoad into a no-op. On a miss, the stored credentials are cleared and
     * setup receives the matched username.
     */
    private fun handleNativeAccountSwitch(matchedUsername: String, found: Boolean) {
        try { app.cookieJar.clear() } catch (_: Exception) {}
        try {
            binding.webView.stopLoading()
            binding.webView.loadUrl("about:blank")
        } catch (_: Exception) {}
        if (found && app.keyStore.hasCredentials()) {
            slog("switch vault hit match=$matchedUsername → rebridge")
            bridging = false
            setStatus("Switching account…")
            binding.progress.visibility = View.VISIBLE
            connectAndLoad()
            return
        }
        slog("switch vault miss match=$matchedUsername → setup")
        try { app.keyStore.clear() } catch (_: Exception) {}
        goSetup(matchedUsername)
    }

    /**
     * Fire and forget, and only when online with credentials. Any failure leaves the earlier cache
     * in place.
     */
    private fun warmOutboundCache() {
        val creds = app.keyStore.load() ?: return
        if (!isNetworkUsable()) return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val page = app.api.outboundLogs(creds, 80)
                OutboundLogCache.save(this@LiveBoardWebActivity, page.messages)
            }
        }
    }

    /**
     * When offline, or when a non-empty feed is cached, the native panel is shown. Otherwise a
     * saved-messages URL is built from the current page, then boardUrl, then the remembered URL,
     * then the portal default. For example, a current URL ".../php/iot_live/x" gives
     * ".../php/iot_live/saved-messages.html".
     */
    private fun openSavedMessagesOffline() {
        if (!isNetworkUsable()) {
            offlineMode = "board"
            showNativeOfflinePanel("Dashboard · saved on device")
            return
        }
        val snap = MessageFeedCache.load(this)
        if (snap != null && snap.messages.isNotEmpty()) {
            offlineMode = "board"
            showNativeOfflinePanel("Dashboard · saved messages")
            return
        }
        val current = binding.webView.url.orEmpty()
        val remembered = lastBoardUrl().orEmpty()
        val base = when {
            current.contains("/iot_live") ->
                current.substringBefore("/iot_live") + "/iot_live/saved-messages.html"
            boardUrl?.contains("/php/") == true ->
                boardUrl!!.substringBefore("/php/") + "/php/iot_live/saved-messages.html"
            remembered.contains("/php/") ->
                remembered.substringBefore("/php/") + "/php/iot_live/saved-messages.html"
            else -> "https://www.board-portal.example/php/iot_live/saved-messages.html"
        }
        applyOfflineAwareCacheMode()
        setStatus("Opening saved messages…")
        hideNativeOfflinePanel()
        binding.webView.loadUrl(base)
    }

    /** Plain-text snapshot of the shell's own state (what the JS black box cannot see). */
    private fun nativeDebugInfo(): String {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        val caps = net?.let { cm.getNetworkCapabilities(it) }
        val netDesc = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        val sb = StringBuilder()
        sb.appendLine("=== AIRlert LIVE native shell ===")
        sb.appendLine("apk: ${BuildConfig.VERSION_NAME} (vc${BuildConfig.VERSION_CODE}) ${BuildConfig.FLAVOR}")
        sb.appendLine("time: ${java.util.Date()}")
        sb.appendLine("pageReady=$pageReady bridging=$bridging rendererRestarts=$rendererRestarts network=$netDesc validated=${caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true}")
        sb.appendLine("webViewUrl=${runCatching { binding.webView.url }.getOrDefault("?")}")
        sb.appendLine("boardUrl=$boardUrl")
        sb.appendLine("statusBar='${binding.statusText.text}'")
        sb.appendLine("jsPing sentAgo=${if (jsPingSentMs>0) (System.currentTimeMillis()-jsPingSentMs)/1000 else -1}s pongAgo=${if (lastJsPongMs>0) (System.currentTimeMillis()-lastJsPongMs)/1000 else -1}s")
        return sb.toString()
    }

    /** Heuristic diagnosis from counters only. */
    private fun healthVerdict(): String {
        val now = System.currentTimeMillis()
        val pongAge = if (lastJsPongMs > 0) (now - lastJsPongMs) / 1000 else -1L
        val hbAge = if (lastHbOkMs > 0) (now - lastHbOkMs) / 1000 else -1L
        val v = StringBuilder("=== VERDICT ===\n")
        when {
            bridging -> v.appendLine("• Stuck authenticating the App Key (session bridge in progress).")
            !pageReady -> v.appendLine("• Board page NEVER became ready — boot sequence incomplete.")
            pongAge > 70 -> v.appendLine("• Web page is FROZEN (no JS response for ${pongAge}s) — renderer hung.")
            else -> v.appendLine("• Shell looks healthy — if the board is blank, the fault is inside the web page (see page section).")
        }
        if (rendererRestarts > 0) v.appendLine("• Renderer crashed/restarted $rendererRestarts time(s) recently — device memory pressure likely.")
        if (hbFailCount == 0 && hbOkCount > 0) v.appendLine("• Server link GOOD ($hbOkCount heartbeats OK, last ${hbAge}s ago).")
        else if (hbOkCount == 0 && hbFailCount == 0) v.appendLine("• No heartbeats sent yet this session.")
        else v.appendLine("• Server link SHAKY: $hbOkCount OK / $hbFailCount failed, last error: $lastHbError")
        return v.toString().removeSuffix("\n")
    }

    /** Take N quick screenshots to show whether the WebView is static (frozen) or animating. */
    private suspend fun captureScreenshotBurst(count: Int, gapMs: Long): String {
        val lines = ArrayList<String>()
        val hashes = ArrayList<Long>()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.UK).format(Date())
        for (i in 1..count) {
            lines.add(withContext(Dispatchers.Main) { captureBurstFrame(i, hashes, stamp) })
            if (i < count) delay(gapMs)
        }
        if (hashes.size >= 2) {
            val distinct = hashes.distinct().size
            lines.add(when (distinct) {
                1 -> "screens IDENTICAL across ${hashes.size} frames — page is static/stuck."
                hashes.size -> "every frame different — page is animating (possible transition loop if it never settles)."
                else -> "$distinct distinct frames of ${hashes.size} — some movement (spinner or partial loop)."
            })
        }
        return "=== screenshots ($count over ${(count - 1) * gapMs / 1000}s) ===\n" + lines.joinToString("\n")
    }

    /** Capture the WebView's on-screen pixels via PixelCopy, falling back to draw(). */
    internal suspend fun captureWebViewFrame(w: Int, h: Int): android.graphics.Bitmap? {
        // PixelCopy of the window captures the live surface including WebView.
        if (window != null) {
            val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
            val loc = IntArray(2)
            binding.webView.getLocationInWindow(loc)
            val rect = Rect(loc[0], loc[1], loc[0] + w, loc[1] + h)
            val ok = suspendCancellableCoroutine<Boolean> { cont ->
                try {
                    android.view.PixelCopy.request(
                        window, rect, bmp,
                        CaptureFinishedListener(cont),
                        android.os.Handler(android.os.Looper.getMainLooper()),
                    )
                } catch (_: Exception) {
                    cont.resume(false, CaptureCancelIgnore)
                }
            }
            if (ok) return bmp
            bmp.recycle()
        }
        // Fallback: draw the WebView into a bitmap.
        return try {
            val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
            binding.webView.draw(android.graphics.Canvas(bmp))
            bmp
        } catch (_: Throwable) { null }
    }

    /** Save a bitmap to Gallery (Pictures/AIRlert) on API 29+, cache dir otherwise. */
    internal fun saveBitmapToGallery(bmp: android.graphics.Bitmap, name: String): Boolean {
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val cv = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AIRlert")
                }
                val uri = contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: return false
                contentResolver.openOutputStream(uri)?.use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 95, it) } ?: return false
            } else {
                val f = java.io.File(cacheDir, name)
                f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 95, it) }
            }
            true
        } catch (_: Exception) { false }
    }

    /**
     * The local flag ensures onDone runs once, with either the page's answer or the 3-second
     * timeout text, whichever comes first. The JavaScript result arrives JSON-encoded, so
     * JSONTokener turns a quoted string back into plain text. Anything that fails to parse is
     * passed through raw.
     */
    private fun pageSnapshotAsync(onDone: (String) -> Unit) {
        var delivered = false
        fun deliver(s: String) { if (!delivered) { delivered = true; onDone(s) } }
        try {
            binding.webView.evaluateJavascript(
                "(function(){try{return window.__airlertDiagSnapshot?window.__airlertDiagSnapshot():'(page loaded but has no black box - old cached page?)';}catch(e){return 'page snapshot failed: '+e;}})()",
            ) { raw ->
                val s = runCatching {
                    if (raw == null || raw == "null") "(no response from page)"
                    else org.json.JSONTokener(raw).nextValue()?.toString() ?: raw
                }.getOrDefault(raw ?: "(no response from page)")
                deliver(s)
            }
        } catch (_: Exception) {
            deliver("(webview evaluate failed - renderer dead)")
        }
        binding.root.postDelayed({ deliver("(page did not respond within 3s - renderer frozen or dead)") }, 3000)
    }

    /** Full health report: burst of screenshots + counters + page + shell logs. */
    private var healthReportRunning = false
    /**
     * A flag blocks overlapping runs and is cleared only when the page snapshot is delivered. The
     * screenshot burst runs first, so the verdict and state reflect the moment after it. The
     * report goes to the clipboard, with sharing through the bridge as the fallback.
     */
    private fun copyHealthReport() {
        if (healthReportRunning) return
        healthReportRunning = true
        Toast.makeText(this, "Building health report — taking 4 screenshots over 5s…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val shots = captureScreenshotBurst(4, 1600)
            val verdict = healthVerdict()
            val shell = nativeDebugInfo()
            val timeline = synchronized(shellLog) { shellLog.joinToString("\n") }
            val prevSession = getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE).getString("shell_log_previous", "").orEmpty()
            val lastCrash = getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE).getString("last_crash", "").orEmpty()
            pageSnapshotAsync { page ->
                val full = buildString {
                    appendLine("===== AIRlert LIVE HEALTH REPORT =====")
                    appendLine(verdict); appendLine()
                    appendLine(shell)
                    appendLine("=== shell timeline (this session) ===")
                    appendLine(timeline.ifBlank { "(empty)" }); appendLine()
                    appendLine("=== previous session (before last restart/crash) ===")
                    appendLine(prevSession.ifBlank { "(none recorded)" }); appendLine()
                    appendLine("=== last crash ===")
                    appendLine(lastCrash.ifBlank { "(no crash recorded)" }); appendLine()
                    appendLine(shots); appendLine()
                    appendLine(page)
                    append("===== END REPORT =====")
                }
                try {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("AIRlert LIVE health report", full))
                    Toast.makeText(this@LiveBoardWebActivity, "Health report copied — paste it into the support chat. Screenshots are in Gallery → Pictures/AIRlert.", Toast.LENGTH_LONG).show()
                } catch (_: Exception) { bridge?.shareText("AIRlert LIVE health report", full) }
                healthReportRunning = false
            }
        }
    }

    /** Staff debug snapshot: native shell state plus the page's black box. */
    private fun copyDebugSnapshot() {
        // Uses the same deliver-once pattern as pageSnapshotAsync: whichever comes first, the page
        // answer or the 3-second timeout, is combined with the native state and copied.
        val native = nativeDebugInfo()
        var delivered = false
        fun deliver(page: String) {
            if (delivered) return
            delivered = true
            val full = native + "\n" + page
            try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("AIRlert LIVE debug snapshot", full))
                Toast.makeText(this, "Debug snapshot copied — paste it into the support chat", Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
                bridge?.shareText("AIRlert LIVE debug snapshot", full)
            }
        }
        try {
            binding.webView.evaluateJavascript(
                "(function(){try{return window.__airlertDiagSnapshot?window.__airlertDiagSnapshot():'(page loaded but has no black box - old cached page?)';}catch(e){return 'page snapshot failed: '+e;}})()",
            ) { raw ->
                val page = runCatching {
                    if (raw == null || raw == "null") "(no response from page)"
                    else org.json.JSONTokener(raw).nextValue()?.toString() ?: raw
                }.getOrDefault(raw ?: "(no response from page)")
                deliver(page)
            }
        } catch (_: Exception) {
            deliver("(webview evaluate failed - renderer dead)")
        }
        binding.root.postDelayed({ deliver("(page did not respond within 3s - renderer frozen or dead)") }, 3000)
    }
    /**
     * Silent without credentials. The message is cut to 400 characters and any failure to post is
     * ignored.
     */
    private fun reportFail(msg: String) {
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                app.api.postEvent(
                    creds,
                    JSONObject()
                        .put("event_type", "bg_fail")
                        .put("severity", "warning")
                        .put("message", msg.take(400))
                        .put("apk_version", BuildConfig.VERSION_NAME),
                )
            }
        }
    }

    /**
     * Assumes binding has been initialised.
     */
    fun setStatus(text: String) {
        binding.statusText.text = text
    }

    /**
     * Launches the system request only when DevicePermissions reports something still missing.
     */
    private fun askBestExperiencePermissions() {
        val missing = DevicePermissions.missingForBestExperience(this)
        if (missing.isNotEmpty()) runtimePermissions.launch(missing)
    }

    /**
     * The cookie jar is cleared and setup is forced. finish removes this activity, so back from
     * setup does not return here.
     */
    private fun goSetup(pairForUser: String = "") {
        try { app.cookieJar.clear() } catch (_: Exception) {}
        val i = Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, true)
        if (pairForUser.isNotBlank()) i.putExtra(SetupActivity.EXTRA_PAIR_FOR_USER, pairForUser.trim())
        startActivity(i)
        finish()
    }

    /**
     * A side page is the user-ops page, or any /php/ URL that is not the board, login or blank.
     * For example, "/php/reports.php" shows the return button, while "/php/iot_live/..." hides it.
     */
    private fun updateReturnBoardChrome(url: String) {
        if (!::binding.isInitialized) return
        val onUserOps = url.contains("user_ops_dashboard", ignoreCase = true)
        val onSidePage = onUserOps ||
            (url.contains("/php/", ignoreCase = true) &&
                !url.contains("iot_live", ignoreCase = true) &&
                !url.contains("login.php", ignoreCase = true) &&
                !url.contains("about:blank", ignoreCase = true))
        binding.btnReturnBoard.visibility = if (onSidePage) View.VISIBLE else View.GONE
    }

    /**
     * On the board already, only the button is refreshed. Otherwise one history step is taken
     * back, and after 400 ms a rebridge runs if the page is still user-ops or a non-blank
     * non-board page. With no history, a rebridge runs straight away.
     */
    private fun returnToLiveBoardFromSidePage() {
        if (!::binding.isInitialized) return
        val u = binding.webView.url.orEmpty()
        if (u.contains("iot_live", ignoreCase = true) && !u.contains("user_ops", ignoreCase = true)) {
            updateReturnBoardChrome(u)
            return
        }
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            binding.root.postDelayed({
                val now = binding.webView.url.orEmpty()
                if (now.contains("user_ops_dashboard", ignoreCase = true) ||
                    !now.contains("iot_live", ignoreCase = true) && now.isNotBlank()
                ) {
                    connectAndLoad()
                } else {
                    updateReturnBoardChrome(now)
                }
            }, 400)
            return
        }
        connectAndLoad()
    }
}
