/*
 * Builds the JSON heartbeat body from the app version name, the OS release, the manufacturer and
 * model, the battery percentage and the charging state, then applies the caller's extra block
 * last. Battery data comes from the sticky ACTION_BATTERY_CHANGED intent returned by registering a
 * null receiver, with BatteryManager's capacity property as the fallback for the percentage.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.ixdavan.airlertliveboard.BuildConfig
import org.json.JSONObject

/** Device fields sent with each heartbeat; the server echoes them back in its diag. */
object DeviceTelemetry {

    fun heartbeatBody(context: Context, extra: JSONObject.() -> Unit): JSONObject {
        val battery = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // With level 45 and scale 50 this gives 90; a missing intent or invalid values fall back
        // to the capacity property, and -1 if that throws.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else runCatching {
            (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }.getOrDefault(-1)
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return JSONObject()
            .put("apk_version", BuildConfig.VERSION_NAME)
            .put("android_release", Build.VERSION.RELEASE ?: "")
            .put("device_manufacturer", Build.MANUFACTURER ?: "")
            .put("device_model", Build.MODEL ?: "")
            .put("battery_pct", if (pct in 0..100) pct else JSONObject.NULL)
            .put("charging", if (battery != null) charging else JSONObject.NULL)
            .apply(extra)
    }
}
