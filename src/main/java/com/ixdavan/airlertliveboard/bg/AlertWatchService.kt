/*
 * Runs a sticky foreground service that repeatedly fetches messages, caches them, hands them to
 * AlertNotifier to claim and notify, and rewrites its own monitor notification with the outcome.
 * onStartCommand goes foreground first, checks the application type and stored credentials, then
 * launches one watchLoop coroutine on an IO scope that onDestroy cancels. Each pollOnce holds a
 * partial wake lock for the request, resets or counts failures, sends a throttled heartbeat on
 * success and reports a failure event when failures reach three. The companion keeps the enabled
 * flag and poll interval in private shared preferences and starts or stops the service from other
 * components.
 */
package com.ixdavan.airlertliveboard.bg

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import com.ixdavan.airlertliveboard.BuildConfig
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that polls the message feed, claims new alerts once each
 * and posts notifications for them, keeping a status line in its own notification.
 */
class AlertWatchService : Service() {

    /**
     * Cancelling this job in onDestroy ends the loop together with any request still in flight.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    private var loop: Job? = null
    /**
     * Reset to 0 by every successful poll; reaching exactly 3 triggers one reportFailure per
     * failure streak.
     */
    private var consecutiveFailures = 0
    /**
     * Wall-clock time of the last successful poll; 0 means none yet and is shown as "start-up".
     */
    private var lastOkAt = 0L
    /**
     * elapsedRealtime of the last heartbeat attempt; 0 means none, so the first successful poll
     * always sends one.
     */
    private var lastHeartbeatAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AlertNotifier.ensureChannels(this)
    }

    /**
     * goForeground runs before the checks that may stop the service, so a start through
     * startForegroundService still gets its notification in time.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        goForeground(statusLine("Starting…"))
        val app = applicationContext as? AirlertLiveBoardApp ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!app.keyStore.hasCredentials()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A loop is launched only when none is running, so repeated start commands never create
        // parallel pollers.
        if (loop?.isActive != true) {
            loop = scope.launch { watchLoop() }
        }
        return START_STICKY
    }

    /**
     * Swiping the app away leaves the service running; only the status text changes.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        updateStatus(statusLine("Watching (app closed)"))
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        loop = null
        // Releasing the wake lock here covers a destroy that happens while a poll still holds it.
        scope.cancel()
        releaseWakeLock()
        super.onDestroy()
    }

    private fun goForeground(status: String) {
        val n = AlertNotifier.monitorNotification(this, status)
        // The special-use type exists only from API 34; on older releases 0 is passed as the type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        // If the system refuses the foreground start, the service stops itself instead of running
        // without a notification.
        try {
            ServiceCompat.startForeground(this, AlertNotifier.MONITOR_NOTIF_ID, n, type)
        } catch (_: Exception) {
            stopSelf()
        }
    }

    /**
     * Reposting under the same id replaces the text; errors are ignored so a status update cannot
     * break a poll.
     */
    private fun updateStatus(status: String) {
        try {
            NotificationManagerCompat.from(this)
                .notify(AlertNotifier.MONITOR_NOTIF_ID, AlertNotifier.monitorNotification(this, status))
        } catch (_: Exception) {
        }
    }

    private suspend fun watchLoop() {
        if (!scope.isActive) return
        // Taken before the poll, so request time counts toward the interval.
        var lastPollAt = SystemClock.elapsedRealtime()
        pollOnce()
        while (true) {
            val now = SystemClock.elapsedRealtime()
            val elapsed = now - lastPollAt
            // A fresh push nudge shortens the wait to poll almost immediately.
            val nudged = PushWakeCoordinator.consumeIfFresh(this)
            // Example: interval 20 s and a poll that took 3 s give elapsed 3000 and wait 17000; a
            // 25 s poll gives −5000, raised to 2000; a fresh nudge gives 500.
            val wait = if (nudged) {
                500L
            } else {
                (intervalMs(this) - elapsed).coerceAtLeast(2_000L)
            }
            delay(wait)
            if (!scope.isActive) return
            lastPollAt = SystemClock.elapsedRealtime()
            pollOnce()
        }
    }

    private suspend fun pollOnce() {
        val app = applicationContext as? AirlertLiveBoardApp ?: return
        // Credentials that vanished mean the service has nothing to poll, so it stops itself.
        val creds = app.keyStore.load() ?: run {
            stopSelf()
            return
        }
        acquireWakeLock()
        try {
            val page = withContext(Dispatchers.IO) { app.api.messages(creds, 0, 80) }
            consecutiveFailures = 0
            lastOkAt = System.currentTimeMillis()
            MessageFeedCache.save(this@AlertWatchService, page.messages, "Background watch · ${clock()}")
            // Only the messages returned by claimNewAlerts are notified, so the claim step decides
            // what alerts the user.
            val fresh = AlertNotifier.claimNewAlerts(this@AlertWatchService, page.messages)
            AlertNotifier.notifyClaimed(this@AlertWatchService, fresh)
            updateStatus(statusLine("Watching · last checked ${clock()}"))
            maybeHeartbeat(app, creds)
        } catch (e: CancellationException) {
            // The service stopped mid-poll: no retry status after destroy.
            throw e
        } catch (e: Exception) {
            // Failures 1 and 2 show the blip text with up to 80 characters of the error; from 3 on
            // the status names the last success time as HH:mm. The report fires only at exactly 3,
            // and a success restarts the count.
            consecutiveFailures++
            val reason = e.message?.take(80).orEmpty()
            updateStatus(
                statusLine(
                    if (consecutiveFailures >= 3) {
                        "No connection since ${lastOkText()} — retrying"
                    } else {
                        "Retrying after network blip ${if (reason.isNotBlank()) "· $reason" else ""}"
                    },
                ),
            )
            if (consecutiveFailures == 3) reportFailure(e)
        } finally {
            // Runs on success, failure and cancellation alike, so the lock is never left held by a
            // finished poll.
            releaseWakeLock()
        }
    }

    private suspend fun maybeHeartbeat(app: AirlertLiveBoardApp, creds: AppKeyStore.Credentials) {
        val now = SystemClock.elapsedRealtime()
        // Example: with HEARTBEAT_EVERY_MS at 300000, a poll 120 s after the last heartbeat
        // returns here.
        if (lastHeartbeatAt != 0L && now - lastHeartbeatAt < HEARTBEAT_EVERY_MS) return
        // Set before the request, so a failed heartbeat is not retried until the next five-minute
        // window.
        lastHeartbeatAt = now
        try {
            withContext(Dispatchers.IO) {
                app.api.heartbeat(
                    creds,
                    DeviceTelemetry.heartbeatBody(applicationContext) {
                        put("bg_ok", true)
                        put("poll_ok", true)
                        put("fg_service", true)
                    },
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Reloads credentials itself and swallows every error, so reporting can never break the
     * polling path.
     */
    private suspend fun reportFailure(e: Exception) {
        val app = applicationContext as? AirlertLiveBoardApp ?: return
        val creds = app.keyStore.load() ?: return
        try {
            withContext(Dispatchers.IO) {
                app.api.postEvent(
                    creds,
                    org.json.JSONObject()
                        .put("event_type", "bg_fail")
                        .put("severity", "warning")
                        .put(
                            "message",
                            "foreground watch poll failed: ${e.message ?: "unknown"}",
                        )
                        .put("apk_version", BuildConfig.VERSION_NAME)
                        .put("android_release", Build.VERSION.RELEASE ?: "")
                        .put("device_model", Build.MODEL ?: ""),
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Example: an interval of 20000 ms and state "Watching" give "Watching · checking every 20s".
     */
    private fun statusLine(state: String): String {
        val sec = intervalMs(this) / 1000L
        return "$state · checking every ${sec}s"
    }

    private fun lastOkText(): String =
        if (lastOkAt == 0L) "start-up" else SimpleDateFormat("HH:mm", Locale.UK).format(Date(lastOkAt))

    private fun clock(): String =
        SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())

    private fun acquireWakeLock() {
        try {
            val w = wakeLock
            // The 40 s timeout lets the lock lapse on its own if a poll hangs; when PowerManager
            // is unavailable the lock is null and this does nothing.
            if (w?.isHeld != true) w?.acquire(WAKELOCK_TIMEOUT_MS)
        } catch (_: Exception) {
        }
    }

    private fun releaseWakeLock() {
        try {
            val w = wakeLock
            if (w?.isHeld == true) w.release()
        } catch (_: Exception) {
        }
    }

    /**
     * Lazy, so the service creates one lock on first use and acquire and release always act on
     * that same instance.
     */
    private val wakeLock: PowerManager.WakeLock? by lazy {
        (getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "airlert:alert-watch")
    }

    companion object {
        private const val PREFS = "airlert_live_bg"
        private const val KEY_ENABLED = "watch_enabled"
        private const val KEY_INTERVAL_SEC = "watch_interval_sec"
        private const val ACTION_STOP = "com.ixdavan.airlertliveboard.STOP_WATCH"
        private const val HEARTBEAT_EVERY_MS = 5 * 60 * 1000L
        private const val WAKELOCK_TIMEOUT_MS = 40_000L
        private const val DEFAULT_INTERVAL_SEC = 20
        private const val MIN_INTERVAL_SEC = 10
        private const val MAX_INTERVAL_SEC = 300

        private fun prefs(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * The stored value is clamped on read as well, so 5 gives 10000 ms, 900 gives 300000 and a
         * missing key gives 20000.
         */
        fun intervalMs(context: Context): Long {
            val sec = prefs(context).getInt(KEY_INTERVAL_SEC, DEFAULT_INTERVAL_SEC)
                .coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC)
            return sec * 1000L
        }

        fun setIntervalSeconds(context: Context, seconds: Int) {
            prefs(context).edit()
                .putInt(KEY_INTERVAL_SEC, seconds.coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC))
                .apply()
        }

        /**
         * Defaults to true, so watching is on until the user turns it off.
         */
        fun isEnabled(context: Context): Boolean =
            prefs(context).getBoolean(KEY_ENABLED, true)

        fun setEnabled(context: Context, enabled: Boolean) {
            // Saved before start runs, so start's isEnabled check already sees the new value.
            prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
            if (enabled) start(context) else stop(context)
        }

        /**
         * Quietly does nothing when watching is disabled, the application has another type, or no
         * credentials exist.
         */
        fun start(context: Context) {
            if (!isEnabled(context)) return
            val app = context.applicationContext as? AirlertLiveBoardApp ?: return
            if (!app.keyStore.hasCredentials()) return
            try {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    Intent(context.applicationContext, AlertWatchService::class.java),
                )
            } catch (_: IllegalStateException) {
            } catch (_: SecurityException) {
            }
        }

        /**
         * Works whether or not the service is running; errors are ignored.
         */
        fun stop(context: Context) {
            try {
                context.applicationContext.stopService(
                    Intent(context.applicationContext, AlertWatchService::class.java),
                )
            } catch (_: Exception) {
            }
        }

    }
}
