package com.ixdavan.airlertliveboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Wait before retrying; gives up if the scope was cancelled in the meantime.
 */
internal suspend fun CoroutineScope.reconnectAfterDelay(activity: LiveBoardWebActivity, delayMs: Long) {
    delay(delayMs)
    // This catches a cancellation that arrives just as the delay completes.
    if (!isActive) return
    // No usable network: fall back to the cached board or the offline panel.
    if (!activity.isNetworkUsable()) {
        activity.noteOfflineOutage()
        // No page yet but a previously loaded board: open it from the device cache.
        val cachedUrl = activity.lastBoardUrl()
        // The cache fallback runs only before any page or offline panel is showing. An existing
        // page is left as it is.
        if (!activity.pageReady && !activity.offlinePanelVisible && !cachedUrl.isNullOrBlank()) {
            activity.boardUrl = cachedUrl
            activity.applyOfflineAwareCacheMode()
            activity.setStatus("Dashboard · opening from device…")
            activity.binding.webView.loadUrl(activity.withFocusDataId(cachedUrl))
            activity.startBootWatchdog()
            return
        }
        if (!activity.pageReady && !activity.offlinePanelVisible) {
            // No cache to open and no page yet: show the offline panel.
            activity.showNativeOfflinePanel("Dashboard · no internet on boot")
            return
        }
        // Otherwise keep polling for the network.
        activity.setStatus("Dashboard · waiting for internet…")
        // This path never connects while the network is unusable. It only schedules another
        // attempt 4000 ms later.
        activity.scheduleReconnect(4000)
        return
    }
    // The network is usable, so this reconnects whatever the page or panel state.
    activity.connectAndLoad()
}
