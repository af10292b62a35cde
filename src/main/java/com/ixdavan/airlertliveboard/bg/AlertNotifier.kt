package com.ixdavan.airlertliveboard.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.ixdavan.airlertliveboard.LiveBoardWebActivity
import com.ixdavan.airlertliveboard.R
import com.ixdavan.airlertliveboard.data.LiveMessage

/**
 * Raises notifications for new alertable messages.
 * - Channel HIGH ⇒ heads-up + sound + vibration.
 * - Dedup by newest-message id (SharedPreferences) and suppression while a
 *   board is visible.
 * - Posting is skipped silently when the notification permission is missing.
 */
object AlertNotifier {

    /**
     * This id sits just below the alert range (71001–71008), so the ongoing monitor notification
     * is never replaced by an alert.
     */
    const val MONITOR_NOTIF_ID = 71000

    const val ALERT_CHANNEL_ID    = "airlert_live_alerts"
    const val MONITOR_CHANNEL_ID  = "airlert_live_monitor"

    private const val ALERT_ID_BASE = 71001
    /**
     * Alert ids are ALERT_ID_BASE + slot for slots 0..7. The ninth alert reuses the first id and
     * replaces that notification.
     */
    private const val ALERT_SLOTS   = 8
    private const val KEY_SLOT      = "alert_slot"

    private const val PREFS        = "airlert_live_bg"
    private const val KEY_LAST_ID  = "last_msg_id"

    /** Number of board screens currently visible. */
    @Volatile
    private var visibleBoards: Int = 0

    /**
     * This is a count, not a flag. With overlapping boards (one shown before another is hidden),
     * suppression lasts until the last board is hidden.
     */
    val isBoardVisible: Boolean get() = visibleBoards > 0

    @Synchronized
    fun onBoardVisible() {
        visibleBoards++
    }

    @Synchronized
    fun onBoardHidden() {
        // The count is clamped at zero. Otherwise an unmatched hide would drive it negative, and a
        // later show would leave it at 0 while a board is on screen.
        if (visibleBoards > 0) visibleBoards--
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Return the messages worth notifying about on this page and advance the
     * newest-id watermark. Posts no notifications itself.
     * Returns nothing for the first page ever seen (baseline) or an
     * empty/unchanged page.
     */
    @Synchronized
    fun claimNewAlerts(
        context: Context,
        page: List<LiveMessage>,
    ): List<LiveMessage> {
        val candidates = page.filter { isAlertable(it) }
        if (candidates.isEmpty()) return emptyList()

        val p       = prefs(context)
        val lastId  = p.getString(KEY_LAST_ID, null)
        val newest  = candidates[0].id          // page is taken as newest-first
        // The watermark is advanced before anything is posted.
        if (lastId == newest) return emptyList()
        // commit() persists before returning. Together with @Synchronized, the next claim from any
        // caller sees this id and cannot return the same alerts again.
        p.edit().putString(KEY_LAST_ID, newest).commit()

        // The watermark is already stored at this point, so the next call compares against this
        // page.
        if (lastId == null) return emptyList()  // first launch ⇒ baseline only

        val newer = if (candidates.any { it.id == lastId }) {
            // lastId is still on the page ⇒ everything above it is new.
            val idx = candidates.indexOfFirst { it.id == lastId }
            // For candidate ids [e, d, c, b, a] and lastId c, idx is 2 and the result is [e, d].
            // idx is never 0 here, because newest != lastId.
            candidates.subList(0, idx)
        } else {
            // lastId is no longer on the page: every candidate counts as new,
            // limited by the burst cap.
            candidates
        }
        // With 7 new candidates (newest-first), the 5 newest are kept and then posted
        // oldest-first. The 2 oldest are dropped without a notification.
        return newer.take(MAX_BURST).reversed() // oldest-first notify order
    }

    /** Messages with an id and no outbound status. */
    fun isAlertable(msg: LiveMessage): Boolean {
        if (msg.id.isBlank()) return false
        // Messages that carry any outbound status never notify.
        return msg.outboundStatus.isBlank()
    }

    /** Critical or warning severity, case-insensitive. */
    fun isUrgent(msg: LiveMessage): Boolean =
        msg.severity.equals("critical", ignoreCase = true) ||
            msg.severity.equals("warning", ignoreCase = true)

    /**
     * This caps the notifications raised by a single claim.
     */
    private const val MAX_BURST = 5

    // ── Channels ────────────────────────────────────────────────────────────

    fun ensureChannels(context: Context) {
        // Without a manager no channels are created, and later posts to these channels may not
        // show.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return

        // Re-creating an existing channel id leaves the user's importance and sound choices
        // intact, so this is called before every build.
        mgr.createNotificationChannel(
            NotificationChannel(
                ALERT_CHANNEL_ID,
                "AIRlert LIVE alerts",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description   = "New resident alerts from your AIRlert hubs."
                enableVibration(true)
                enableLights(true)
                setBypassDnd(true)
            },
        )

        mgr.createNotificationChannel(
            NotificationChannel(
                MONITOR_CHANNEL_ID,
                "AIRlert LIVE monitoring",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows that AIRlert LIVE is watching for alerts in the background."
                setShowBadge(false)
                enableVibration(false)
            },
        )
    }

    private fun openBoardIntent(context: Context): PendingIntent {
        val open = Intent(context, LiveBoardWebActivity::class.java).apply {
            // CLEAR_TOP brings an existing board forward instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with UPDATE_CURRENT means all notifications share this single
        // PendingIntent.
        return PendingIntent.getActivity(
            context, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun monitorNotification(context: Context, status: String): Notification {
        ensureChannels(context)
        return NotificationCompat.Builder(context, MONITOR_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("AIRlert LIVE is monitoring")
            .setContentText(status)
            .setStyle(NotificationCompat.BigTextStyle().bigText(status))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openBoardIntent(context))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .build()
    }

    /** Post one notification per claimed alert, unless the board is on screen. */
    fun notifyClaimed(context: Context, fresh: List<LiveMessage>) {
        if (fresh.isEmpty()) return
        // This is checked once per batch, so a board becoming visible mid-loop does not stop the
        // rest.
        if (isBoardVisible) return
        for (m in fresh) {
            notifyAlert(
                context,
                hub     = m.hubName,
                message = m.message,
                urgent  = isUrgent(m),
            )
        }
    }

    /**
     * Raise one heads-up notification for an alert on the alerts channel.
     * Urgent alerts get the "alert" title and max priority; others a neutral
     * title and high priority. Notification ids rotate over a fixed set of slots.
     */
    fun notifyAlert(context: Context, hub: String, message: String, urgent: Boolean) {
        ensureChannels(context)
        val p = prefs(context)
        val slot  = p.getInt(KEY_SLOT, 0)
        // The slot advances even if posting fails below, so ids still rotate.
        p.edit().putInt(KEY_SLOT, (slot + 1) % ALERT_SLOTS).apply()
        // When the hub is blank, only the message text is shown.
        val text = if (hub.isBlank()) message else "$hub: $message"
        val notification = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(if (urgent) "AIRlert LIVE alert" else "AIRlert LIVE")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(if (hub.isBlank()) message else "$hub\n$message"))
            .setPriority(
                if (urgent) NotificationCompat.PRIORITY_MAX
                else NotificationCompat.PRIORITY_HIGH
            )
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(openBoardIntent(context))
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        // Missing notification permission raises SecurityException here.
        try {
            NotificationManagerCompat.from(context)
                .notify(ALERT_ID_BASE + slot, notification)
        } catch (e: SecurityException) {
            // Notification permission missing; nothing is posted.
        }
    }
}
