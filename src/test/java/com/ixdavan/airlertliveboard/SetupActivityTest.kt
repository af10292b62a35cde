package com.ixdavan.airlertliveboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SetupActivityTest : AppTest() {
    @Test
    fun saveAndOpenChecksKeyStoresItAndOpensBoard() {
        respond("whoami.php", """{"ok":true,"key_id":"k1","label":"Desk","bound_user":{"username":"ann","role":"user"}}""")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
        activity.findViewById<android.widget.EditText>(R.id.inputKeyId)!!.setText("k1")
        activity.findViewById<android.widget.EditText>(R.id.inputSecret)!!.setText("s1")
        activity.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        waitFor { activity.isFinishing }
        val who = requestsTo("whoami.php").single()
        assertEquals("k1", who.getHeader("X-Airlert-Key-Id"))
        assertEquals("s1", who.getHeader("X-Airlert-Key-Secret"))
        assertEquals("ann", app.keyStore.loadUsername())
        assertNotNull(app.keyStore.load())
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("airlert_live_alert_poll").get().isNotEmpty())
    }
}
