/*
 * Drives the diagnostics screen against canned diag.php and version-file replies, then reads back
 * the rendered body text, the alert dialog and toasts. The activity is created lazily after
 * storeKey, so each test registers its replies before first touching diag or body. Results appear
 * asynchronously, which is why every check waits with waitFor.
 */
package com.ixdavan.airlertliveboard

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DiagActivityTest : AppTest() {
    private val diag by lazy { storeKey(); Robolectric.buildActivity(DiagActivity::class.java).setup().get() }
    /**
     * Re-reads the TextView on every access, so waitFor sees each update.
     */
    private val body get() = diag.findViewById<TextView>(R.id.diagBody)!!.text.toString()

    @Test
    fun everySnapshotFieldOnScreen() {
        // One reply fills every section. Booleans render as yes/no, manufacturer and model join
        // into one Model line, battery gets a percent sign, and each recent event renders as type:
        // message.
        respond("diag.php", """{"key":{"connection":"healthy","needs_rotate":true,"needs_reconnect":false,
            "key_id":"k1","label":"Desk","status":"active","created_at":"c-1","rotated_at":"r-2","expires_at":"e-3",
            "rotate_due_at":"d-4","support_email":"help@x.test"},"bound_user":{"username":"ann"},
            "device":{"apk_version":"1.4.28","android_release":"14","device_manufacturer":"Acme","device_model":"P1",
            "battery_pct":77,"charging":true,"bg_ok":false},"traffic":{"last_heartbeat_at":"hb-5","poll_ok_count":12,
            "poll_fail_count":3,"last_error":"timeout"},"recent_events":[{"event_type":"boot","message":"started"}]}""")
        waitFor { body.startsWith("Connection") }
        listOf(
            "Connection: healthy", "Needs rotate: yes", "Needs reconnect: no", "Key id: k1", "Label: Desk",
            "Status: active", "Created: c-1", "Rotated: r-2", "Expires: e-3", "Rotate due: d-4",
            "Support email: help@x.test", "User: ann", "APK: 1.4.28", "Android: 14", "Model: Acme P1",
            "Battery: 77%", "Charging: yes", "Background OK: no", "Last heartbeat: hb-5", "Polls OK: 12",
            "Polls failed: 3", "Last error: timeout", "boot: started",
        ).forEach { assertTrue(it, body.contains(it)) }
    }

    @Test
    fun failureShowsErrorText() {
        respond("diag.php", """{"error":"Key revoked"}""", 403)
        // A 403 body replaces the whole text with its error field. The longer wait leaves room for
        // the request retry before the failure shows.
        waitFor(15_000) { body == "Key revoked" }
    }

    @Test
    fun updateCheckReactsToNewerSameAndUnreachable() {
        respond("diag.php", "{}")
        val version = "/php/downloads/AIRlert-LIVE-VERSION.txt"
        val check = diag.findViewById<TextView>(R.id.btnCheckUpdate)!!
        // versionCode 44 is treated as newer, 43 as current and a 404 as unreachable. Each case
        // leads the same button to a different outcome: a dialog, a "latest" toast, or a "Could
        // not reach" toast.
        respond(version, "versionName=1.5\nversionCode=44")
        check.performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("AIRlert LIVE update available",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        respond(version, "versionCode=43")
        check.performClick()
        waitFor { ShadowToast.getTextOfLatestToast().contains("latest") }
        respond(version, "", 404)
        check.performClick()
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Could not reach") }
    }
}
