package com.ixdavan.airlertliveboard.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Service without behaviour; binding is not supported. */
class LiveBoardFirebaseMessagingService : Service() {
    /**
     * Returning null makes every bind fail; the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
