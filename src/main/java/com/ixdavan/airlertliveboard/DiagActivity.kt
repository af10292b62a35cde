/*
 * Shows the server's diagnostic snapshot for the stored key as labelled text lines, with buttons
 * to fetch it again, run the app update check, or go back to the web board. Without stored
 * credentials the screen sends the user to setup and closes before any layout is inflated. Each
 * fetch reloads the credentials, runs the API call on the IO dispatcher inside lifecycleScope, and
 * writes either the formatted snapshot or a humanized error into the same text view.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.DiagSnapshot
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import com.ixdavan.airlertliveboard.databinding.ActivityDiagBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Diagnostics: the server's view of this key and device (`diag.php`), plus the update check. */
class DiagActivity : AppCompatActivity() {

    private val app get() = application as AirlertLiveBoardApp
    private lateinit var binding: ActivityDiagBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves binding uninitialised, so every path that touches binding must
        // come after this check.
        if (!app.keyStore.hasCredentials()) {
            goSetup()
            return
        }
        binding = ActivityDiagBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnRefreshDiag.setOnClickListener { loadDiag() }
        binding.btnCheckUpdate.setOnClickListener { checkAppUpdate() }
        // CLEAR_TOP together with SINGLE_TOP brings an existing web board instance forward instead
        // of stacking a new one; this screen then finishes so Back does not come back to it.
        binding.btnBackLive.setOnClickListener {
            startActivity(
                Intent(this, LiveBoardWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
            finish()
        }
        loadDiag()
    }

    private fun loadDiag() {
        // Credentials are read again on every refresh because they can have been cleared since
        // onCreate; null sends the user to setup instead of fetching.
        val creds = app.keyStore.load() ?: run { goSetup(); return }
        binding.diagBody.text = "Loading diagnostics…"
        lifecycleScope.launch {
            // runCatching inside the IO context turns a network or parse failure into a Result, so
            // the error reaches the text view as a message instead of being thrown in the UI
            // coroutine.
            val result = withContext(Dispatchers.IO) {
                runCatching { app.api.diag(creds) }
            }
            result.onSuccess { binding.diagBody.text = format(it) }
                .onFailure { binding.diagBody.text = LiveBoardApi.humanizeError(it) }
        }
    }

    private fun format(d: DiagSnapshot): String = buildString {
        // Blank values print as a dash, so a label of "" gives the line "Label: —".
        fun line(label: String, value: String) = appendLine("$label: ${value.ifBlank { "—" }}")
        // Null means the server did not report the flag, which shows as "unknown" rather than
        // "no".
        fun flag(v: Boolean?) = when (v) { true -> "yes"; false -> "no"; null -> "unknown" }
        line("Connection", d.connection)
        line("Needs rotate", flag(d.needsRotate))
        line("Needs reconnect", flag(d.needsReconnect))
        line("Key id", d.keyId)
        line("Label", d.label)
        line("Status", d.status)
        line("Created", d.createdAt)
        line("Rotated", d.rotatedAt)
        line("Expires", d.expiresAt)
        line("Rotate due", d.rotateDueAt)
        line("Support email", d.supportEmail)
        line("User", d.username)
        line("APK", d.apkVersion)
        line("Android", d.androidRelease)
        line("Model", d.deviceModel)
        // A battery value of 57 prints as "57%", and null prints as "unknown".
        line("Battery", d.batteryPct?.let { "$it%" } ?: "unknown")
        line("Charging", flag(d.charging))
        line("Background OK", flag(d.bgOk))
        line("Last heartbeat", d.lastHeartbeat)
        line("Polls OK", d.pollOk.toString())
        line("Polls failed", d.pollFail.toString())
        line("Last error", d.lastError)
        // Events are appended without a final newline; an empty list gives "Recent events: —", and
        // two events give two bullet lines under the heading.
        append("Recent events:")
        if (d.recentEvents.isEmpty()) append(" —")
        d.recentEvents.forEach { append("\n• ").append(it) }
    }

    /** Same check and reactions as the board's menu (force = true). */
    private fun checkAppUpdate() {
        Toast.makeText(this, "Checking for app update…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // The check is marked as done whether or not the fetch reached the update page.
            val remote = AppUpdateChecker.fetchRemote()
            AppUpdateChecker.markChecked(this@DiagActivity)
            if (remote == null) {
                Toast.makeText(this@DiagActivity, "Could not reach the update page right now.", Toast.LENGTH_LONG).show()
                return@launch
            }
            // The dialog appears only when the remote versionCode is strictly greater than the
            // installed one; an equal or lower code shows the "latest" toast.
            if (remote.versionCode > BuildConfig.VERSION_CODE) AppUpdateChecker.showUpdateDialog(this@DiagActivity, remote)
            else Toast.makeText(this@DiagActivity, "You are on the latest app (${BuildConfig.VERSION_NAME}).", Toast.LENGTH_LONG).show()
        }
    }

    private fun goSetup() {
        // The extra forces setup to show, and finish removes this screen from the back stack.
        startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, true))
        finish()
    }
}
