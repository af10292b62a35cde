/*
 * Asks the user, through dialogs, to exempt the app from battery optimisation and reminds them
 * about vendor power-manager lists. promptOnce shows the request dialog at most once, gated on the
 * current exemption and on a flag stored in the same preferences file name AlertNotifier uses;
 * promptNow ignores that flag. Both reach showDialog, whose Continue button calls
 * requestExemption, which falls back to the general settings list if the direct request cannot
 * start.
 */
package com.ixdavan.airlertliveboard.bg

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Battery-optimisation exemption request plus guidance for vendor power
 * managers that keep their own separate lists.
 */
object BatteryGuard {

    private const val PREFS = "airlert_live_bg"
    /**
     * Set to true just before the first request dialog is shown and never cleared here.
     */
    private const val KEY_ASKED = "battery_exempt_asked"

    /** Already exempt from battery optimisation. */
    fun isExempt(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true // cannot evaluate → do not nag
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun alreadyAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)

    private fun markAsked(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ASKED, true).apply()

    /**
     * One-time prompt. No-op once exempt or once the prompt has been shown
     * before — never a nag loop.
     */
    fun promptOnce(activity: Activity) {
        // A user who is not exempt but was asked once is never prompted again through this path.
        if (isExempt(activity) || alreadyAsked(activity)) return
        // The flag is written before the dialog appears, so pressing Not now or dismissing it
        // still counts as asked.
        markAsked(activity)
        showDialog(activity)
    }

    /** Explicit, on-demand check; ignores whether the user was asked before. */
    fun promptNow(activity: Activity) {
        // An exempt app gets only an informational dialog with the vendor-list reminder, not the
        // request dialog.
        if (isExempt(activity)) {
            AlertDialog.Builder(activity)
                .setTitle("Background alerts are on")
                .setMessage(
                    "AIRlert LIVE is already exempt from battery optimisation, " +
                        "so it can keep alerting after the app is closed.\n\n" +
                        "On Huawei, Xiaomi and Samsung phones also check the " +
                        "vendor list (Battery → App launch / Protected apps) and " +
                        "set AIRlert LIVE to \"Manage manually\" with all options enabled."
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }
        showDialog(activity)
    }

    private fun showDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Keep alerts working when closed")
            .setMessage(
                "For AIRlert LIVE to raise alerts after the app is swiped away, " +
                    "Android must stop putting it to sleep.\n\n" +
                    "Tap Allow on the next screen.\n\n" +
                    "On Huawei, Xiaomi and Samsung phones also open Settings → " +
                    "Battery → App launch (or Protected apps) and set AIRlert LIVE " +
                    "to \"Manage manually\" with all options enabled."
            )
            .setPositiveButton("Continue") { _, _ -> requestExemption(activity) }
            .setNegativeButton("Not now", null)
            .show()
    }

    private fun requestExemption(activity: Activity) {
        try {
            // Asks about this package directly; if starting that activity throws, the general
            // optimisation list opens instead, where the user picks the app.
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            try {
                // A second failure is swallowed, leaving the user with only the dialog's text.
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {
                // Settings unavailable; the vendor guidance in the dialog stands.
            }
        }
    }
}
