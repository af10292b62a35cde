package com.ixdavan.airlertliveboard.bg

import android.content.Context
import android.os.Build

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import com.ixdavan.airlertliveboard.BuildConfig
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.MessageFeedCache

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Periodic watchdog: every 15 min it starts the watch service, refreshes the
 * cached feed, notifies about new alerts through [AlertNotifier] and sends a
 * heartbeat. On failure it reports an event and asks for a retry.
 */
class AlertPollWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app   = applicationContext as AirlertLiveBoardApp
        // Returning success rather than retry avoids a backoff loop. The next periodic run checks
        // for credentials again.
        val creds = app.keyStore.load() ?: return Result.success()   // no stored credentials

        // Make sure the watch service is running.
        AlertWatchService.start(applicationContext)

        return try {
            val page = app.api.messages(creds, 0, 80)
            MessageFeedCache.save(
                applicationContext, page.messages, "Watchdog · kept for offline",
            )
            // The watermark advances inside the claim. If the heartbeat then throws and the work
            // retries, the same alerts are not notified twice.
            AlertNotifier.notifyClaimed(applicationContext, AlertNotifier.claimNewAlerts(applicationContext, page.messages))

            // Heartbeat flagged as coming from the watchdog.
            app.api.heartbeat(creds, DeviceTelemetry.heartbeatBody(applicationContext) {
                put("bg_ok", true)
                put("poll_ok", true)
                put("watchdog", true)
            })
            Result.success()
        } catch (e: Exception) {
            // Report the failure as an event.
            try {
                // This is a nested try, so a failed report cannot replace the retry result.
                app.api.postEvent(
                    creds,
                    JSONObject()
                        .put("event_type", "bg_fail")
                        .put("severity", "warning")
                        .put("message", e.message ?: "background poll failed")
                        .put("apk_version", BuildConfig.VERSION_NAME)
                        .put("android_release", Build.VERSION.RELEASE ?: "")
                        .put("device_model", Build.MODEL ?: ""),
                )
            } catch (_: Exception) {
                // Event reporting is best effort.
            }
            // The retry follows WorkManager backoff, separate from the 15-minute period.
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE = "airlert_live_alert_poll"

        /** Schedule the periodic watchdog, updating an existing schedule. */
        fun schedule(context: Context) {
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequest.Builder(AlertPollWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // UPDATE changes the existing unique work in place instead of cancelling it and
            // starting a new one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.UPDATE,
                req,
            )
        }
    }
}
