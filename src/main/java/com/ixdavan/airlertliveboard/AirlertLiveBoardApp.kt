/*
 * Builds the key store, cookie jar and API client when the process starts, after installing a
 * crash recorder so that failures during setup are also captured. Only when stored credentials
 * exist does it create the notification channels, schedule polling work and start the watch
 * service.
 */
package com.ixdavan.airlertliveboard

import android.app.Application
import android.webkit.CookieManager
import androidx.work.Configuration
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.CookieSyncJar
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Application singleton holding the key store, cookie jar and API client.
 */
class AirlertLiveBoardApp : Application(), Configuration.Provider {

    /**
     * These are assigned in onCreate, so reading any of them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var keyStore: AppKeyStore
        private set
    lateinit var cookieJar: CookieSyncJar
        private set
    lateinit var api: LiveBoardApi
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        installCrashRecorder()
        CookieManager.getInstance().setAcceptCookie(true)
        keyStore = AppKeyStore(this)
        cookieJar = CookieSyncJar()
        // The base URL comes from the airlert.apiBaseUrl system property if it is set, and
        // otherwise from the built-in default.
        api = LiveBoardApi(System.getProperty("airlert.apiBaseUrl", "https://mirror.service.example/php/api/v1/live_board"), cookieJar)
        if (keyStore.hasCredentials()) {
            AlertNotifier.ensureChannels(this)
            AlertPollWorker.schedule(this)
            // Background watching only runs once credentials exist.
            AlertWatchService.start(this)
        }
    }

    /**
     * Local crash recorder. On any uncaught crash the top of the stack is
     * written synchronously to SharedPreferences and the previous default
     * handler still runs.
     */
    private fun installCrashRecorder() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                // At most eight frames are kept, and every frame after the first is prefixed with
                // a newline and "at".
                val stack = ex.stackTrace.take(8).joinToString("\n  at ") { it.toString() }
                val record = "${
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date())
                } CRASH in ${thread.name}: ${ex.javaClass.simpleName}: ${ex.message}\n  at $stack"
                // commit() writes before returning, because the process may end straight after,
                // and each crash overwrites the previous record.
                getSharedPreferences("airlert_shell_recovery", MODE_PRIVATE)
                    .edit().putString("last_crash", record).commit()
            } catch (_: Exception) {
            }
            // Errors while recording are swallowed, so the earlier handler still runs.
            previous?.uncaughtException(thread, ex)
        }
    }
}
