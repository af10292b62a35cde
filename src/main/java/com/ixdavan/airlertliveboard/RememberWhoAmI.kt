package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.LiveBoardApi

/**
 * Best-effort: ask the backend who this key belongs to so the account switcher can list it.
 * Never surfaces an error — on failure the account simply isn't remembered this time.
 */
internal fun LiveBoardWebActivity.rememberWhoAmI(credentials: AppKeyStore.Credentials, bridge: LiveBoardApi.SessionBridge) {
    // Failures from rememberAccount are swallowed here too, not only those from the network call.
    runCatching {
        val who = app.api.whoAmI(credentials)
        // A blank backend label falls back to the bridge's label.
        rememberAccount(who.username, who.role, who.label.ifBlank { bridge.label }, who.keyId)
    }
}
