/*
 * Checks AlertNotifier's claiming rules and the board-visibility gate. The first test feeds pages
 * newest first and expects a silent baseline, then only newer ids, oldest first, at most five,
 * skipping rows with an outbound status. The second test uses Robolectric's notification shadow to
 * show that nothing is posted while a board is visible.
 */
package com.ixdavan.airlertliveboard

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.data.LiveMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlertNotifierTest : AppTest() {
    /**
     * Builds a row with hub "Hall", text "msg <id>", severity "info" and the given outbound
     * status.
     */
    private fun m(id: String, outbound: String = "") = LiveMessage(id, "Hall", "msg $id", "info", "", "", outbound)
    private fun claim(vararg rows: LiveMessage) = AlertNotifier.claimNewAlerts(app, rows.toList()).map { it.id }
    private fun claim(vararg ids: String) = claim(*ids.map { m(it) }.toTypedArray())

    @Test
    fun claimsBaselineThenNewerOnlyOldestFirstAtMostFiveAndNoOutbound() {
        // The first page only sets the baseline, so nothing is claimed, and the same page again
        // claims nothing.
        assertEquals(listOf<String>(), claim("3", "2", "1"))
        assertEquals(listOf<String>(), claim("3", "2", "1"))
        // Only ids above the baseline come back, oldest first.
        assertEquals(listOf("4", "5"), claim("5", "4", "3", "2"))
        // Seven new ids (11 to 17) yield only the newest five, listed oldest first.
        assertEquals(listOf("13", "14", "15", "16", "17"), claim("17", "16", "15", "14", "13", "12", "11"))
        // 18 is skipped because it has an outbound status, and 17 was already claimed.
        assertEquals(listOf<String>(), claim(m("18", "sent"), m("17")))
        assertEquals(listOf("19"), claim(m("19"), m("18", "sent"), m("17")))
    }

    @Test
    fun nothingPostedWhileABoardIsVisible() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Clears any visibility left over from earlier tests.
        while (AlertNotifier.isBoardVisible) AlertNotifier.onBoardHidden()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Two shows and one hide leave a board visible, so the following notify posts nothing.
        AlertNotifier.onBoardVisible(); AlertNotifier.onBoardVisible(); AlertNotifier.onBoardHidden()
        AlertNotifier.notifyClaimed(app, listOf(m("1")))
        // The second hide has nothing left to undo, so the next show makes the board visible
        // again; the count does not go below zero.
        AlertNotifier.onBoardHidden(); AlertNotifier.onBoardHidden(); AlertNotifier.onBoardVisible()
        AlertNotifier.notifyClaimed(app, listOf(m("2")))
        assertEquals(0, posted.size())
        AlertNotifier.onBoardHidden()
        AlertNotifier.notifyClaimed(app, listOf(m("3"), m("4")))
        // Once hidden, both claimed rows are posted.
        assertEquals(2, posted.size())
    }
}
