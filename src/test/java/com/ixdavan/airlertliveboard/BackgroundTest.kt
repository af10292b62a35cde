/*
 * Tests the background pieces against the MockWebServer routes from AppTest: the watch service's
 * polling, baseline and failure events, the poll worker's heartbeat and retry, periodic
 * scheduling, the push-wake nudge, phone-log reading through a fake content provider, the one-time
 * battery prompt and the crash recorder. Service tests run real IO on other threads, so they use
 * waitFor, which idles the main looper and sleeps until a condition holds. Each test starts with
 * cleared routes and requests.
 */
package com.ixdavan.airlertliveboard

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_SMS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.bg.BatteryGuard
import com.ixdavan.airlertliveboard.bg.PushWakeCoordinator
import com.ixdavan.airlertliveboard.bg.PushWakeReceiver
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog

class BackgroundTest : AppTest() {
    private var svc: ServiceController<AlertWatchService>? = null
    @After fun stopWatch() { svc?.destroy() }

    /**
     * page("2", "1") gives {"messages":[…]} with one object per id, each with hub_name "Hall" and
     * message "msg <id>".
     */
    private fun page(vararg ids: String) =
        """{"messages":[${ids.joinToString(",") { """{"id":"$it","hub_name":"Hall","message":"msg $it"}""" }}]}"""
    /**
     * Active notifications other than the monitor notification, as their text, such as "Hall: msg
     * 2".
     */
    private fun alerts() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        .filter { it.id != AlertNotifier.MONITOR_NOTIF_ID }.map { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    /**
     * create followed by startCommand with flags 0 and start id 1 runs the service's start path.
     */
    private fun startWatch() { svc = Robolectric.buildService(AlertWatchService::class.java).create().startCommand(0, 1) }
    private fun count(endpoint: String) = requestsTo(endpoint).size

    @Test
    fun watchCachesFeedBaselinesFirstPageAndNotifiesNewerAlert() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Clears board visibility left by other tests, because a visible board suppresses posting.
        while (AlertNotifier.isBoardVisible) AlertNotifier.onBoardHidden()
        storeKey()
        respond("messages.php", page("1"))
        respond("heartbeat.php", "{}", 500) // its retries after poll 1 (~1.4 s) and the nudge's 500 ms wait precede poll 2
        PushWakeCoordinator.nudge(app)
        startWatch()
        // The first poll only caches the page and sets the baseline, so no alert is posted yet.
        waitFor { MessageFeedCache.load(app)?.messages?.map { it.id } == listOf("1") }
        // The next poll sees 2 above the baseline and posts a notification for it alone.
        respond("messages.php", page("2", "1"))
        waitFor { alerts().isNotEmpty() }
        assertEquals(listOf("Hall: msg 2"), alerts())
    }

    @Test
    fun watchPostsOneEventWhenThirdFailureInARow() {
        storeKey()
        // Every poll fails with a 500.
        respond("messages.php", """{"error":"down"}""", 500)
        respond("event.php", """{"ok":true}""")
        // Counts are taken before the start so that only requests from this test are compared.
        val polls = count("messages.php")
        val events = count("event.php")
        startWatch()
        for (n in 0..3) { // each poll makes 4 attempts; a nudge during it shortens the next wait
            // The count passing polls + 4n means the (n+1)th poll has begun; once the fourth has
            // begun, three polls have failed and exactly one event must have been sent.
            waitFor { count("messages.php") > polls + 4 * n }
            if (n == 3) assertEquals(events + 1, count("event.php")) else PushWakeCoordinator.nudge(app)
        }
        // Waits for all four attempts of the fourth poll, then sleeps so any late event would be
        // recorded.
        waitFor { count("messages.php") == polls + 16 }
        Thread.sleep(500)
        val sent = requestsTo("event.php").drop(events).map { JSONObject(it.body.readUtf8()).getString("event_type") }
        // Only one bg_fail event arrives, so the fourth failure in a row posts no second event.
        assertEquals(listOf("bg_fail"), sent)
    }

    private fun runWorker(): Result {
        // One single-thread executor backs both the worker's background executor and its task
        // executor.
        val ex = Executors.newSingleThreadExecutor()
        // The two trailing updaters throw if the worker tries to report progress or run in the
        // foreground.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, ex,
            WorkManagerTaskExecutor(ex), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("") }, { _, _, _ -> error("") },
        )
        // Blocks for at most 30 seconds on the worker's result.
        return AlertPollWorker(app, params).startWork().get(30, TimeUnit.SECONDS)
    }

    @Test
    fun pollWorkerSendsWatchdogHeartbeatWithTelemetry() {
        storeKey()
        respond("messages.php", page("1"))
        respond("heartbeat.php", """{"ok":true}""")
        assertEquals(Result.success(), runWorker())
        val body = JSONObject(requestsTo("heartbeat.php").last().body.readUtf8())
        // The heartbeat must carry each telemetry key from DeviceTelemetry plus bg_ok.
        for (k in listOf("android_release", "device_manufacturer", "device_model", "battery_pct", "charging", "bg_ok")) assertTrue(k, body.has(k))
        assertEquals("1.4.28-mirror", body.getString("apk_version"))
        // Heartbeats from the worker carry watchdog set to true.
        assertTrue(body.getBoolean("watchdog"))
    }

    @Test
    fun pollWorkerFailurePostsEventAndRetries() {
        storeKey()
        respond("messages.php", "{}", 500)
        respond("event.php", """{"ok":true}""")
        val events = count("event.php")
        // A failed poll makes the worker ask for a retry and post exactly one bg_fail event.
        assertEquals(Result.retry(), runWorker())
        assertEquals("bg_fail", JSONObject(requestsTo("event.php").drop(events).single().body.readUtf8()).getString("event_type"))
    }

    @Test
    fun scheduleEnqueuesPeriodicUniqueWork() {
        val wm = WorkManager.getInstance(app)
        // Cancelling first removes work left by earlier tests, so single finds only the newly
        // scheduled entry.
        wm.cancelUniqueWork("airlert_live_alert_poll").result.get()
        AlertPollWorker.schedule(app)
        val info = wm.getWorkInfosForUniqueWork("airlert_live_alert_poll").get().single { !it.state.isFinished }
        // The periodic interval must be 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), info.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun pushWakeNudgeIsTakenOnceAndOnlyForItsAction() {
        storeKey()
        // A broadcast with another action records no nudge.
        PushWakeReceiver().onReceive(app, Intent("com.ixdavan.airlertliveboard.OTHER"))
        assertFalse(PushWakeCoordinator.consumeIfFresh(app))
        // The package is set so the broadcast reaches this app's receiver; idling the main looper
        // delivers it.
        app.sendBroadcast(Intent(PushWakeReceiver.ACTION).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // The nudge is consumed once, the second read finds nothing, and the receiver has started
        // AlertWatchService.
        assertTrue(PushWakeCoordinator.consumeIfFresh(app))
        assertFalse(PushWakeCoordinator.consumeIfFresh(app))
        assertEquals(AlertWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    /**
     * Fake SMS and call-log provider returning three rows that carry every column both readers ask
     * for, reversed when the sort ends in DESC.
     */
    class PhoneStore : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, sort: String?) = MatrixCursor(p).apply {
            // Type 3 is CallLog.Calls.MISSED_TYPE, 65 seconds formats as "1m 5s", and dates of it
            // * 9,000,000 ms are positive, so createdAt is never blank.
            val rows = (1..3).map { mapOf("_id" to it, "address" to "+44$it", "number" to "+44$it", "body" to "text $it", "type" to 3, "duration" to 65, "date" to it * 9_000_000L) }
            (if (sort.orEmpty().endsWith("DESC")) rows.reversed() else rows).forEach { r -> addRow(p!!.map { r[it] }) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun devicePermissionsListMissingAndReadPhoneRowsNewestFirst() {
        // Registered under "sms" and "call_log", the authorities of Telephony.Sms.CONTENT_URI and
        // CallLog.Calls.CONTENT_URI.
        Robolectric.setupContentProvider(PhoneStore::class.java, "sms")
        Robolectric.setupContentProvider(PhoneStore::class.java, "call_log")
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val all = arrayOf(POST_NOTIFICATIONS, READ_SMS, READ_CALL_LOG)
        // With nothing granted, all three permissions are missing, in the order the code adds
        // them.
        assertEquals(all.toList(), DevicePermissions.missingForBestExperience(activity).toList())
        // Without permissions neither reader returns rows, even though the provider has data.
        assertEquals(0, DevicePermissions.recentSmsMessages(app, 5).size + DevicePermissions.recentCallMessages(app, 5).size)
        shadowOf(app).grantPermissions(*all)
        assertEquals(0, DevicePermissions.missingForBestExperience(activity).size)
        val sms = DevicePermissions.recentSmsMessages(app, 2)
        val calls = DevicePermissions.recentCallMessages(app, 2)
        // A limit of 2 out of 3 rows keeps ids 3 and 2, newest first.
        assertEquals(listOf("sms-3 +443 text 3", "sms-2 +442 text 2", "call-3 +443 Missed call · 1m 5s", "call-2 +442 Missed call · 1m 5s"),
            (sms + calls).map { "${it.id} ${it.hubName} ${it.message}" })
        // Phone rows carry an outbound status, so none of them is alertable.
        assertTrue((sms + calls).all { it.createdAt.isNotBlank() && !AlertNotifier.isAlertable(it) })
    }

    @Test
    fun batteryGuardPromptsOnlyOnce() {
        // setup moves the activity through resume, so the dialog can show.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BatteryGuard.promptOnce(activity)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(first.isShowing)
        first.dismiss()
        BatteryGuard.promptOnce(activity)
        // The second call shows no new dialog; the latest dialog is still the first instance.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun crashRecorderStoresLastCrash() {
        // Calls the installed default handler directly; the record is read from the
        // airlert_shell_recovery preferences.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val record = app.getSharedPreferences("airlert_shell_recovery", 0).getString("last_crash", "")!!
        // The record names the thread and the exception class and message, followed by stack lines
        // starting with "  at ".
        assertTrue(record, record.contains("CRASH in ${Thread.currentThread().name}: IllegalStateException: boom\n  at "))
    }
}
