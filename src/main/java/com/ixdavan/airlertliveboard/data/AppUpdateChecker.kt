/*
 * Checks a remote text file for the currently published app version and offers the user a way to
 * update, without downloading or installing anything itself. fetchRemote reads the file on the IO
 * dispatcher and hands the body to parseVersion, which yields a RemoteVersion or null. Callers
 * gate unforced checks with shouldCheckNow, record them with markChecked and present a result with
 * showUpdateDialog. The last-check time and the snooze deadline share one private
 * SharedPreferences file. Whether the dialog's action opens the Play listing or the download page
 * depends on which installer reported the app.
 */
package com.ixdavan.airlertliveboard.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.ixdavan.airlertliveboard.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The mirror publishes the installable version in
 * downloads/AIRlert-LIVE-VERSION.txt (versionName + versionCode).
 *
 * Sideloaded installs get a dialog and can open the mirror download page.
 * Play-installed builds can open the Play Store listing instead. It does not download/install automatically.
 */
object AppUpdateChecker {

    private const val PREFS = "airlert_update_check"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    private const val KEY_SNOOZE_UNTIL = "snooze_until_ms"
    private const val TAG = "AirlertUpdate"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val MIN_INTERVAL_MS = 6L * 60L * 60L * 1000L

    data class RemoteVersion(val versionName: String, val versionCode: Int)

    suspend fun fetchRemote(): RemoteVersion? = withContext(Dispatchers.IO) {
        /**
         * The base comes from a system property; trailing slashes are trimmed so the join yields
         * one slash, e.g. a base ending "/php/" gives
         * ".../php/downloads/AIRlert-LIVE-VERSION.txt".
         */
        val url = System.getProperty("airlert.updatesBaseUrl", "https://updates.example/php").trimEnd('/') + "/downloads/AIRlert-LIVE-VERSION.txt"
        var conn: HttpURLConnection? = null
        try {
            val u = URL(url)
            conn = u.openConnection() as HttpURLConnection
            conn.apply {
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("Accept", "text/plain,*/*")
                setRequestProperty("User-Agent", "AIRlertLIVE/${BuildConfig.VERSION_NAME} AirlertAndroidShell/1")
            }
            // A non-2xx status yields null; the finally block still disconnects.
            if (conn.responseCode !in 200..299) return@withContext null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parseVersion(body)
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Reads key=value lines, and a later duplicate key overwrites an earlier one.
     * "versionName=2.1" plus "versionCode=42" gives RemoteVersion("2.1", 42). A missing or
     * non-numeric code stays 0 and gives null. A missing name falls back to "42".
     */
    fun parseVersion(body: String): RemoteVersion? {
        var name = ""
        var code = 0
        for (raw in body.lineSequence()) {
            val line = raw.trim()
            when {
                // substringAfter splits at the first '=', so a value may itself contain '='.
                line.startsWith("versionName=") -> name = line.substringAfter('=').trim()
                line.startsWith("versionCode=") -> code = line.substringAfter('=').trim().toIntOrNull() ?: 0
            }
        }
        if (code <= 0) return null
        if (name.isBlank()) name = code.toString()
        return RemoteVersion(name, code)
    }

    /**
     * force skips both the snooze and the interval. On first run both stored values default to 0,
     * so the check passes. With the last check at T, a call at T+5h returns false and one at T+6h
     * returns true.
     */
    fun shouldCheckNow(activity: Activity, force: Boolean): Boolean {
        if (force) return true
        val p = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now < p.getLong(KEY_SNOOZE_UNTIL, 0L)) return false
        val last = p.getLong(KEY_LAST_CHECK_MS, 0L)
        return now - last >= MIN_INTERVAL_MS
    }

    /**
     * Not called by the methods shown, so a caller must invoke it after checking or shouldCheckNow
     * keeps returning true. apply() writes asynchronously.
     */
    fun markChecked(activity: Activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
    }

    /**
     * Uses Long arithmetic, so the Int hours cannot overflow. The default of 24 adds 86,400,000 ms
     * to the current time.
     */
    fun snooze(activity: Activity, hours: Int = 24) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + hours * 60L * 60L * 1000L)
            .apply()
    }

    fun apkPageUrl(): String =
        System.getProperty("airlert.updatesBaseUrl", "https://updates.example/php").trimEnd('/') + "/get_airlert_live_apk.php"

    fun playStoreUrl(packageName: String = BuildConfig.APPLICATION_ID): String {
        return "https://play.google.com/store/apps/details?id=$packageName"
    }

    /**
     * On Android R and later this uses getInstallSourceInfo, and earlier releases use the
     * deprecated call. A null result or any exception becomes "", which isPlayInstalled treats as
     * not Play.
     */
    fun installerPackage(context: Context): String {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName ?: ""
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName) ?: ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    fun isPlayInstalled(context: Context): Boolean {
        val installer = installerPackage(context).lowercase()
        return installer == "com.android.vending" || installer == "com.google.android.feedback"
    }

    /**
     * A Play-installed app first tries the market: URI and falls back to the https listing when no
     * app handles it. Any other install opens apkPageUrl. FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start these intents.
     */
    fun openUpdateDestination(context: Context) {
        if (context is Activity && context.isFinishing) return
        try {
            if (isPlayInstalled(context)) {
                val market = Uri.parse("market://details?id=${BuildConfig.APPLICATION_ID}")
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, market).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Exception) {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                return
            }
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(apkPageUrl()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
            // No browser or store available.
        }
    }

    /**
     * Does not compare versions itself; it shows whatever remote it is given beside the installed
     * name and code. "Later" snoozes for 24 hours. "Installed version" only dismisses, so the next
     * unforced check after the interval can show the dialog again.
     */
    fun showUpdateDialog(activity: Activity, remote: RemoteVersion) {
        if (activity.isFinishing) return
        val play = isPlayInstalled(activity)
        val actionLabel = if (play) "Open Play Store" else "Open download"
        val how = if (play) {
            "Open the Play Store listing to update."
        } else {
            "Open the download page in your browser to save the APK in Downloads, then install it."
        }
        AlertDialog.Builder(activity)
            .setTitle("AIRlert LIVE update available")
            .setMessage(
                "A newer app is available:\n\n" +
                    "Installed: ${BuildConfig.VERSION_NAME} (vc${BuildConfig.VERSION_CODE})\n" +
                    "Available: ${remote.versionName} (${remote.versionCode})\n\n" +
                    how,
            )
            .setPositiveButton(actionLabel) { _, _ -> openUpdateDestination(activity) }
            .setNegativeButton("Later") { _, _ -> snooze(activity, 24) }
            .setNeutralButton("Installed version") { d, _ -> d.dismiss() }
            .show()
    }
}
