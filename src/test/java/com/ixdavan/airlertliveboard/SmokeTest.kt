package com.ixdavan.airlertliveboard

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun launcherOpensSetup() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val activity = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
        assertNotNull(activity.findViewById(R.id.btnSave))
    }
}
