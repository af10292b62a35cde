package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore

/** Fetch the session bridge for these credentials; failures come back inside the Result. */
internal class FetchSessionBridge(private val activity: LiveBoardWebActivity) {
    /**
     * Callers must check the Result, because nothing thrown by sessionBridge escapes this call.
     */
    fun invoke(credentials: AppKeyStore.Credentials) = runCatching { activity.app.api.sessionBridge(credentials) }
}
