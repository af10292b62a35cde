package com.ixdavan.airlertliveboard.bg

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

/** Records a wake nudge and starts the watch service. */
object PushWakeCoordinator {
    private const val PREFS = "airlert_push_wake"
    private const val KEY_NUDGE_ELAPSED = "nudge_elapsed_realtime"
    private const val FRESH_MS = 60_000L

    fun nudge(context: Context) {
        // elapsedRealtime is immune to wall-clock changes but resets on reboot.
        prefs(context).edit().putLong(KEY_NUDGE_ELAPSED, SystemClock.elapsedRealtime()).apply()
        try {
            AlertWatchService.start(context.applicationContext)
        } catch (_: Exception) {
            // The start can be refused; the stored timestamp stays available
            // to consumeIfFresh.
        }
    }

    /** True if a nudge was recorded within the last minute; clears it either way. */
    fun consumeIfFresh(context: Context): Boolean {
        val prefs = prefs(context)
        val at = prefs.getLong(KEY_NUDGE_ELAPSED, 0L)
        // A value of 0 means no nudge is recorded.
        if (at <= 0L) return false
        val age = SystemClock.elapsedRealtime() - at
        // The nudge is cleared before the freshness test, so each nudge is consumed at most once.
        prefs.edit().remove(KEY_NUDGE_ELAPSED).apply()
        // With a stored 10_000 and a current 55_000, age is 45_000, which is fresh. After a reboot
        // the age is negative and the result is false.
        return age in 0..FRESH_MS
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
