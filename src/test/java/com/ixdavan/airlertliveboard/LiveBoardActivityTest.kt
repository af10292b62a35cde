/*
 * Exercises the simple message-feed screen: rows from messages.php, caching, keeping cached rows
 * on failure, the empty state, toolbar navigation and the redirect when no key is stored. The
 * activity is built lazily, so storeKey and respond must run before feed or its view accessors are
 * first read. The subtitle starts with "Updated" after a successful load and becomes the error
 * text after a failure, and the tests use that as their completion signal.
 */
package com.ixdavan.airlertliveboard

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LiveBoardActivityTest : AppTest() {
    private val feed by lazy { Robolectric.buildActivity(LiveBoardActivity::class.java).setup().get() }
    private val rows get() = feed.findViewById<RecyclerView>(R.id.messageList)!!.adapter!!.itemCount
    private val subtitle get() = feed.findViewById<TextView>(R.id.subtitleBar)!!.text.toString()
    private val empty get() = feed.findViewById<TextView>(R.id.emptyText)!!

    /**
     * Emits only id, hub, message and severity, with no location or time.
     */
    private fun row(id: String) = """{"id":"$id","hub_name":"Hub $id","message":"Smoke $id","severity":"high"}"""

    @Test
    fun rowsListedAndCached() {
        storeKey()
        respond("messages.php", """{"messages":[${row("1")},${row("2")}]}""")
        waitFor { subtitle.startsWith("Updated") }
        assertEquals(2, rows)
        assertEquals(View.GONE, empty.visibility)
        // Success also writes the fetched rows to MessageFeedCache in server order.
        assertEquals(listOf("Smoke 1", "Smoke 2"), MessageFeedCache.load(app)!!.messages.map { it.message })
    }

    @Test
    fun failedRefreshKeepsCachedRowsAndShowsError() {
        storeKey()
        MessageFeedCache.save(app, listOf(LiveMessage("9", "Hub", "Cached", "info", "", "", "")), "Earlier")
        respond("messages.php", """{"error":"Key revoked"}""", 403)
        // The cached row is listed before the request finishes, and the later error leaves it in
        // place.
        assertEquals(1, rows)
        waitFor(15_000) { subtitle == "Key revoked" }
        assertEquals(1, rows)
    }

    @Test
    fun noRowsShowsEmptyText() {
        storeKey()
        respond("messages.php", """{"messages":[]}""")
        waitFor { subtitle.startsWith("Updated") }
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(app.getString(R.string.live_empty), empty.text.toString())
    }

    @Test
    fun menuItemsOpenTheirScreens() {
        storeKey()
        respond("messages.php", """{"messages":[]}""")
        waitFor { subtitle.startsWith("Updated") }
        // The toolbar has three items. Change key starts setup with the force flag and finishes
        // the feed.
        assertEquals(3, feed.findViewById<Toolbar>(R.id.toolbar)!!.menu.size())
        val a = shadowOf(feed)
        a.clickMenuItem(R.id.action_full_board)
        assertEquals(LiveBoardWebActivity::class.java.name, a.nextStartedActivity.component?.className)
        a.clickMenuItem(R.id.action_diag)
        assertEquals(DiagActivity::class.java.name, a.nextStartedActivity.component?.className)
        a.clickMenuItem(R.id.action_change_key)
        val setup = a.nextStartedActivity
        assertEquals(SetupActivity::class.java.name, setup.component?.className)
        assertTrue(setup.getBooleanExtra(SetupActivity.EXTRA_FORCE_SETUP, false) && feed.isFinishing)
    }

    @Test
    fun noKeyOpensSetup() {
        assertEquals(SetupActivity::class.java.name, shadowOf(feed).nextStartedActivity.component?.className)
        assertTrue(feed.isFinishing)
    }
}
