/*
 * Forwards broadcasts whose action equals ACTION to PushWakeCoordinator.nudge; a null intent or
 * any other action is ignored.
 */
package com.ixdavan.airlertliveboard.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PushWakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION) return
        PushWakeCoordinator.nudge(context.applicationContext)
    }

    companion object {
        const val ACTION = "com.ixdavan.airlertliveboard.PUSH_WAKE"
    }
}
