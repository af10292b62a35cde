/*
 * Shows the board's messages as a native list: the cached feed is drawn at once with its label and
 * save time, and then a fresh page is fetched. A successful fetch saves the page to
 * MessageFeedCache under a "Simple feed" label and redraws the list, while a failure leaves the
 * current rows and puts a humanized error in the subtitle. Resume and pause tell AlertNotifier
 * whether a board is on screen. The menu leads to the web board, to diagnostics, or to a key
 * change that clears the cookie jar before setup opens.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.databinding.ActivityLiveBoardBinding
import com.ixdavan.airlertliveboard.ui.MessageAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Simple feed: the board's messages as a native list, for when the web board cannot run. */
class LiveBoardActivity : AppCompatActivity() {

    private val app get() = application as AirlertLiveBoardApp
    private lateinit var binding: ActivityLiveBoardBinding
    private val adapter = MessageAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before inflation leaves binding uninitialised, so nothing below may run
        // without credentials.
        if (!app.keyStore.hasCredentials()) {
            goSetup()
            return
        }
        binding = ActivityLiveBoardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setTitle(R.string.live_title)

        binding.messageList.layoutManager = LinearLayoutManager(this)
        binding.messageList.adapter = adapter
        binding.emptyText.setText(R.string.live_empty)
        binding.swipeRefresh.setOnRefreshListener { refresh() }

        // Cached rows are shown before the network call, so the screen has content offline; a
        // missing cache shows the empty text.
        val snap = MessageFeedCache.load(this)
        showRows(snap?.messages ?: emptyList())
        if (snap != null) {
            val saved = SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date(snap.savedAtMs))
            // Blank parts are dropped before joining with " · ", so an empty label leaves only the
            // formatted save time.
            binding.subtitleBar.text = listOf(snap.label, saved).filter { it.isNotBlank() }.joinToString(" · ")
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // AlertNotifierTest shows that extra hide calls cannot take the visible count below zero,
        // so every resume needs its matching pause for notifications to resume afterwards.
        AlertNotifier.onBoardVisible()
    }

    override fun onPause() {
        // Hidden is signalled before super.onPause, mirroring the order used in onResume.
        AlertNotifier.onBoardHidden()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.live_board_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_full_board -> {
            startActivity(
                Intent(this, LiveBoardWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
            true
        }
        R.id.action_diag -> { startActivity(Intent(this, DiagActivity::class.java)); true }
        R.id.action_change_key -> { goSetup(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun refresh() {
        val creds = app.keyStore.load() ?: run { goSetup(); return }
        // The spinner and the "refreshing" subtitle appear for the automatic refresh from onCreate
        // as well as for a swipe.
        binding.swipeRefresh.isRefreshing = true
        binding.subtitleBar.setText(R.string.live_refreshing)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { app.api.messages(creds) }
            }
            // The spinner is stopped before the result is examined, so it clears on both success
            // and failure.
            binding.swipeRefresh.isRefreshing = false
            result.onSuccess { page ->
                val t = clock()
                MessageFeedCache.save(this@LiveBoardActivity, page.messages, "Simple feed · $t")
                showRows(page.messages)
                binding.subtitleBar.text = "Updated $t"
            }.onFailure { e ->
                binding.subtitleBar.text = LiveBoardApi.humanizeError(e)
            }
        }
    }

    private fun showRows(rows: List<LiveMessage>) {
        adapter.submit(rows)
        // The empty text is visible only when the list has no rows.
        binding.emptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun goSetup() {
        // A failure to clear cookies is ignored, so opening setup always goes ahead.
        try { app.cookieJar.clear() } catch (_: Exception) {}
        startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, true))
        finish()
    }

    /**
     * Locale.UK with the HH pattern gives a 24-hour time such as "14:02:11".
     */
    private fun clock(): String = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())
}
