/*
 * Is the object the board page's JavaScript calls: some methods read or switch saved accounts
 * through the app's key store, two save exports to Downloads, and the rest forward an action to a
 * callback supplied by the hosting activity. WebView runs JavaScript interface calls on its own
 * background thread, while release runs from the activity, so the activity and callbacks are
 * volatile nullable fields that release sets to null. onUi hops to the UI thread and checks the
 * activity both before posting and when the block runs, so a release in between drops the action.
 */
package com.ixdavan.airlertliveboard.bridge

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface
import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.DownloadSaver
import org.json.JSONArray
import org.json.JSONObject

/**
 * The board page's `AirlertAndroid` bridge. Callbacks run on the UI thread; after [release]
 * every call does nothing and the activity is no longer held.
 */
class AirlertAndroidBridge(
    activity: Activity,
    openDiag: () -> Unit,
    changeKey: () -> Unit,
    askPermissions: () -> Unit,
    checkUpdate: () -> Unit,
    accountSwitch: (match: String, found: Boolean) -> Unit,
) {
    /**
     * Volatile so that a release on one thread is seen by calls arriving on the WebView's bridge
     * thread.
     */
    @Volatile private var activity: Activity? = activity
    @Volatile private var openDiag: (() -> Unit)? = openDiag
    @Volatile private var changeKey: (() -> Unit)? = changeKey
    @Volatile private var askPermissions: (() -> Unit)? = askPermissions
    @Volatile private var checkUpdate: (() -> Unit)? = checkUpdate
    @Volatile private var accountSwitch: ((String, Boolean) -> Unit)? = accountSwitch

    /**
     * Computed on each access from the activity, so it becomes null after release and every
     * account method turns into a no-op.
     */
    private val keyStore: AppKeyStore?
        get() = (activity?.application as? AirlertLiveBoardApp)?.keyStore

    private fun onUi(block: () -> Unit) {
        val act = activity ?: return
        // The check inside the posted block catches a release that happened after the block was
        // queued.
        act.runOnUiThread { if (activity != null) block() }
    }

    @JavascriptInterface
    fun listSavedAccountsJson(): String = try {
        val store = keyStore ?: return "[]"
        JSONArray().apply {
            store.listSavedAccounts().forEach { acc ->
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

    /** Stores the portal username reported by the page. */
    @JavascriptInterface
    fun rememberPortalAccount(username: String?) {
        try {
            // A null username from the page is passed on as an empty string, and any exception
            // from the store is swallowed.
            keyStore?.rememberPortalUsername(username.orEmpty())
        } catch (_: Exception) {
        }
    }

    @JavascriptInterface
    fun openSavedAccount(match: String?) {
        val store = keyStore ?: return
        // The match is trimmed and a blank one is never searched, so found is false; the switch
        // itself runs on the calling thread and only the callback moves to the UI thread.
        val needle = match?.trim().orEmpty()
        val found = needle.isNotEmpty() && store.switchToSavedAccount(needle)
        onUi { accountSwitch?.invoke(needle, found) }
    }

    @JavascriptInterface
    fun switchSavedAccount(match: String?) {
        // A second name for openSavedAccount; both run the same lookup and callback.
        openSavedAccount(match)
    }

    @JavascriptInterface
    fun changeAppKey() {
        onUi { changeKey?.invoke() }
    }

    @JavascriptInterface
    fun openDiagnostics() {
        onUi { openDiag?.invoke() }
    }

    @JavascriptInterface
    fun requestPermissions() {
        onUi { askPermissions?.invoke() }
    }

    @JavascriptInterface
    fun checkForUpdate() {
        onUi { checkUpdate?.invoke() }
    }

    /** Board export (Export / Save): writes a text file to Downloads. */
    @JavascriptInterface
    fun saveTextToDownloads(filename: String?, text: String?, mime: String?): Boolean {
        val act = activity ?: return false
        // The saver's result goes back to JavaScript unchanged, and the toast appears only when it
        // reports success.
        val ok = DownloadSaver.saveText(act, filename, text, mime)
        // The toast shows the name produced by safeName for this filename, with
        // "airlert-export.txt" given as the default.
        if (ok) toastSaved(DownloadSaver.safeName(filename, "airlert-export.txt"))
        return ok
    }

    /** Board export of binary content (base64) to Downloads. */
    @JavascriptInterface
    fun saveBase64ToDownloads(filename: String?, b64: String?, mime: String?): Boolean {
        val act = activity ?: return false
        // Same flow as the text export, decoding base64 content and using "airlert-export.bin" as
        // the default name.
        val ok = DownloadSaver.saveBase64(act, filename, b64, mime)
        if (ok) toastSaved(DownloadSaver.safeName(filename, "airlert-export.bin"))
        return ok
    }

    private fun toastSaved(name: String) {
        // The activity is captured before posting, so the toast has a non-null context even though
        // onUi checks the field again.
        val act = activity ?: return
        onUi { DownloadSaver.toastSaved(act, name) }
    }

    /** Share sheet fallback when the clipboard cannot be used. */
    fun shareText(title: String, text: String) {
        // Without @JavascriptInterface the page cannot call this; only Kotlin callers reach it,
        // and any exception from starting the chooser is swallowed.
        val act = activity ?: return
        try {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text)
            act.startActivity(Intent.createChooser(send, title))
        } catch (_: Exception) {
        }
    }

    fun release() {
        // Dropping every reference lets the activity be collected even if the page keeps the
        // bridge object; each method checks these fields before acting.
        activity = null
        openDiag = null
        changeKey = null
        askPermissions = null
        checkUpdate = null
        accountSwitch = null
    }
}
