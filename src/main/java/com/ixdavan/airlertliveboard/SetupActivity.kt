/*
 * Gets the device a key id and secret, checks them, stores them, and opens the live board. If
 * credentials are already stored and nothing asks for setup, it forwards straight to
 * LiveBoardWebActivity and closes. Otherwise the fields are prefilled from the current credentials
 * or the last device, and saved accounts are listed. Codes from a link or the dialog go to
 * claimCode, which fills the fields and calls saveAndOpen. saveAndOpen checks with whoAmI, saves,
 * schedules AlertPollWorker, starts AlertWatchService and opens the board; app.keyStore, the two
 * inputs and statusText are the state they share.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.databinding.ActivitySetupBinding
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetupActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySetupBinding
    /**
     * Casts on each access, so the application class must be AirlertLiveBoardApp or every use
     * throws ClassCastException.
     */
    private val app get() = application as AirlertLiveBoardApp
    companion object {
        /**
         * Boolean extra; when true, onCreate shows this screen even if credentials are stored.
         */
        const val EXTRA_FORCE_SETUP = "force_setup"
        /**
         * Username extra; when non-blank after trim it blanks the fields, marks the matching saved
         * account with ✓, blocks the auto-skip and is passed on to PairPortalActivity.
         */
        const val EXTRA_PAIR_FOR_USER = "pair_for_user"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val pendingCode = pairingCodeFromIntent(intent)
        val focusDataId = focusDataIdFromIntent(intent)
        val pairForUser = intent?.getStringExtra(EXTRA_PAIR_FOR_USER).orEmpty().trim()
        if (intent?.getBooleanExtra(EXTRA_FORCE_SETUP, false) != true &&
            pendingCode == null && pairForUser.isEmpty() && app.keyStore.hasCredentials()
        ) {
            startActivity(
                Intent(this, LiveBoardWebActivity::class.java).apply {
                    if (!focusDataId.isNullOrBlank()) putExtra(LiveBoardWebActivity.EXTRA_FOCUS_DATA_ID, focusDataId)
                },
            )
            // Returning right after finish() keeps the listeners and the code claim below from
            // running on a closing screen.
            finish()
            return
        }

        // Runs before the reuse-button visibility set further down, which overrides whatever this
        // sets for that button.
        applyStoredCredentials(pairForUser)
        renderSavedAccounts(pairForUser)

        binding.btnSave.setOnClickListener { saveAndOpen() }
        binding.btnCreateDevice.setOnClickListener {
            startActivity(
                Intent(this, PairPortalActivity::class.java).apply {
                    if (pairForUser.isNotEmpty()) {
                        putExtra(EXTRA_PAIR_FOR_USER, pairForUser)
                    }
                },
            )
        }
        binding.btnAutoFill.setOnClickListener { promptPairingCode() }
        binding.btnClear.setOnClickListener {
            // The last device is read only after clear(), so the reuse option appears only if the
            // key store still returns one after clearing.
            app.keyStore.clear()
            app.cookieJar.clear()
            binding.inputKeyId.setText("")
            binding.inputSecret.setText("")
            binding.btnClear.visibility = android.view.View.GONE
            val last = app.keyStore.loadLastDevice()
            binding.statusText.text = if (last != null) {
                val label = last.label.ifBlank { last.keyId }
                "Cleared. Reuse previous device on this phone ($label) via the button below, or pair a new code."
            } else {
                ""
            }
            binding.btnReusePrevious.visibility =
                if (last != null) android.view.View.VISIBLE else android.view.View.GONE
            // Re-rendered so the saved-account list matches the key store after clearing.
            renderSavedAccounts(pairForUser)
        }
        binding.btnReusePrevious.setOnClickListener {
            // With no last device stored, the tap does nothing.
            val last = app.keyStore.loadLastDevice() ?: return@setOnClickListener
            binding.inputKeyId.setText(last.keyId)
            binding.inputSecret.setText(last.secret)
            binding.btnClear.visibility = android.view.View.VISIBLE
            binding.btnReusePrevious.visibility = android.view.View.GONE
            binding.statusText.text =
                "Restored ${last.label.ifBlank { last.keyId }} — tap Save & open to reconnect."
        }
        // Shown only when not pairing for a user, no current credentials exist and a last device
        // does; otherwise hidden.
        binding.btnReusePrevious.visibility =
            if (pairForUser.isNotEmpty() || app.keyStore.load() != null || app.keyStore.loadLastDevice() == null) {
                android.view.View.GONE
            } else {
                android.view.View.VISIBLE
            }

        // Claimed last, so its "checking" text replaces any prefill message set above.
        if (pendingCode != null) {
            claimCode(pendingCode)
        }
    }

    /**
     * Picks what to prefill in order: a pair-for-user request blanks everything, then current
     * credentials, then the last device; with none of these the fields stay as they are.
     */
    private fun applyStoredCredentials(pairForUser: String) {
        if (pairForUser.isNotEmpty()) {
            binding.inputKeyId.setText("")
            binding.inputSecret.setText("")
            binding.btnClear.visibility = android.view.View.GONE
            binding.btnReusePrevious.visibility = android.view.View.GONE
            binding.statusText.text =
                getString(R.string.setup_pair_for_user, pairForUser)
            return
        }
        app.keyStore.load()?.let { creds ->
            binding.inputKeyId.setText(creds.keyId)
            binding.inputSecret.setText(creds.secret)
            binding.btnClear.visibility = android.view.View.VISIBLE
            binding.btnReusePrevious.visibility = android.view.View.GONE
            val label = app.keyStore.loadLabel()
            val who = app.keyStore.loadUsername()
            // The status line changes only if a username or label is stored, and the username wins
            // over the label.
            if (who.isNotBlank() || label.isNotBlank()) {
                val shown = who.ifBlank { label }
                binding.statusText.text = "Saved on this phone: $shown — tap Save & open to reconnect."
            }
            return
        }
        val last = app.keyStore.loadLastDevice()
        if (last != null) {
            binding.inputKeyId.setText(last.keyId)
            binding.inputSecret.setText(last.secret)
            binding.btnClear.visibility = android.view.View.VISIBLE
            binding.btnReusePrevious.visibility = android.view.View.GONE
            val who = last.label.ifBlank { last.keyId }
            binding.statusText.text =
                "Reuse previous device on this phone: $who — tap Save & open (or Clear to wipe)."
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see the new one, not the launch intent.
        setIntent(intent)
        val codeFromIntent = pairingCodeFromIntent(intent)
        if (
            codeFromIntent != null
        ) {
            claimCode(codeFromIntent)
        }
        val focusFromIntent = focusDataIdFromIntent(intent)
        // Focus links forward only when the intent has no pairing code and credentials exist; a
        // code and a focus id together only start the claim.
        if (!focusFromIntent.isNullOrBlank() &&
            pairingCodeFromIntent(intent) == null &&
            app.keyStore.hasCredentials()
        ) {
            startActivity(
                Intent(this, LiveBoardWebActivity::class.java).apply {
                    putExtra(LiveBoardWebActivity.EXTRA_FOCUS_DATA_ID, focusFromIntent)
                },
            )
            finish()
        }
    }

    /**
     * Rebuilds the list from scratch each call: it empties the host, hides both views when there
     * are no accounts, or adds one outlined button per account. The title falls back from username
     * to label to keyId; e.g. username "" and label "Kitchen" gives "Kitchen".
     */
    private fun renderSavedAccounts(pairForUser: String) {
        val host = binding.savedAccountsHost
        val label = binding.savedAccountsLabel
        host.removeAllViews()
        val accounts = app.keyStore.listSavedAccounts()
        if (accounts.isEmpty()) {
            host.visibility = android.view.View.GONE
            label.visibility = android.view.View.GONE
            return
        }
        label.visibility = android.view.View.VISIBLE
        host.visibility = android.view.View.VISIBLE
        // 8 dp in pixels; at density 2.75 this is 22.
        val gap = (8 * resources.displayMetrics.density).toInt()
        for (acc in accounts) {
            val title = acc.username.ifBlank { acc.label.ifBlank { acc.keyId } }
            val btn = MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).also { it.topMargin = gap }
                text = getString(R.string.setup_open_saved_account, title)
                isAllCaps = false
                textSize = 15f
                setOnClickListener { openSavedAccount(acc.keyId) }
                // Case-insensitive match, so a pair-for-user of "ANNA" marks the account with
                // username "anna" with ✓.
                if (pairForUser.isNotEmpty() && acc.username.equals(pairForUser, ignoreCase = true)) {
                    text = getString(R.string.setup_open_saved_account, "$title ✓")
                }
            }
            host.addView(btn)
        }
    }

    /**
     * Switches without a whoAmI check, unlike saveAndOpen. If the key store refuses, a toast
     * appears and the screen stays. Cookie-clearing errors are ignored so a switch that has
     * succeeded still opens the board.
     */
    private fun openSavedAccount(keyId: String) {
        if (!app.keyStore.switchToSavedAccount(keyId)) {
            Toast.makeText(this, "Could not open that saved account.", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            app.cookieJar.clear()
        } catch (_: Exception) {
        }
        AlertPollWorker.schedule(this)
        AlertWatchService.start(this)
        startActivity(Intent(this, LiveBoardWebActivity::class.java))
        finish()
    }

    // Six-character code from an airlertlive://pair?code=... link.
    private fun pairingCodeFromIntent(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (data.scheme != "airlertlive" || data.host != "pair") return null
        val code = data.getQueryParameter("code").orEmpty().trim()
        return code.takeIf { it.length == 6 }
    }

    // Digits-only focus id (at most 20) from the extra, else from an airlertlive://live link.
    private fun focusDataIdFromIntent(intent: Intent?): String? {
        val fromExtra = intent?.getStringExtra(LiveBoardWebActivity.EXTRA_FOCUS_DATA_ID).orEmpty().filter { it.isDigit() }
        if (fromExtra.isNotEmpty() && fromExtra.length <= 20) return fromExtra
        val data = intent?.data ?: return null
        if (data.scheme != "airlertlive" || data.host != "live") return null
        val fromUri = data.getQueryParameter("focus_data_id").orEmpty().filter { it.isDigit() }
        return fromUri.takeIf { it.isNotEmpty() && it.length <= 20 }
    }

    /**
     * The field takes numbers only and stops at six characters. Shorter input still reaches
     * claimCode, which shows the no-token message. The frame pads 24 dp on the sides and half that
     * on top.
     */
    private fun promptPairingCode() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = "123456"
            textSize = 28f
            gravity = Gravity.CENTER
        }
        val pad = (24 * resources.displayMetrics.density).toInt()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.autofill_dialog_title))
            .setMessage(getString(R.string.autofill_dialog_hint))
            .setView(
                FrameLayout(this).apply {
                    setPadding(pad, pad / 2, pad, 0)
                    addView(input)
                },
            )
            .setPositiveButton("Fetch token") { _, _ ->
                claimCode(input.text?.toString()?.trim().orEmpty())
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Rejects any length but six before any network call. Both pairing buttons stay disabled while
     * the claim runs on the IO dispatcher. Thrown errors come back as a failed Result, and the
     * buttons are re-enabled on the main thread either way.
     */
    private fun claimCode(code: String) {
        if (code.length != 6) {
            binding.statusText.text = getString(R.string.autofill_no_token)
            return
        }

        binding.btnAutoFill.isEnabled = false
        binding.btnCreateDevice.isEnabled = false
        binding.statusText.text = getString(R.string.autofill_checking)

        // lifecycleScope cancels this work when the activity is destroyed, so no view is touched
        // afterwards.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { app.api.claimPairingCode(code) }
            }
            binding.btnAutoFill.isEnabled = true
            binding.btnCreateDevice.isEnabled = true

            result.onSuccess { claim ->
                if (claim.ok && claim.keyId.isNotBlank() && claim.secret.isNotBlank()) {
                    binding.inputKeyId.setText(claim.keyId)
                    binding.inputSecret.setText(claim.secret)
                    if (claim.label.isNotBlank()) {
                        // Saved before saveAndOpen, whose label fallback reads loadLabel() when
                        // whoAmI returns a blank label.
                        app.keyStore.saveLabel(claim.label)
                    }
                    binding.statusText.text =
                        "Token received${if (claim.label.isNotBlank()) " · ${claim.label}" else ""} — connecting…"
                    // saveAndOpen reads the fields just filled, so setText must come first.
                    saveAndOpen()
                } else {
                    binding.statusText.text = claim.message.ifBlank { getString(R.string.autofill_no_token) }
                }
            }.onFailure { e ->
                binding.statusText.text =
                    getString(R.string.autofill_no_token) + "\n(${e.message.orEmpty()})"
            }
        }
    }

    /**
     * Both trimmed fields must be non-empty. Save stays disabled while whoAmI runs on the IO
     * dispatcher with the typed credentials. Nothing is stored unless the call succeeds and
     * reports ok; a thrown error shows the auth-failed text plus the exception message.
     */
    private fun saveAndOpen() {
        val keyId = binding.inputKeyId.text?.toString()?.trim().orEmpty()
        val secret = binding.inputSecret.text?.toString()?.trim().orEmpty()
        if (keyId.isEmpty() || secret.isEmpty()) {
            binding.statusText.text = getString(R.string.error_missing_fields)
            return
        }

        binding.btnSave.isEnabled = false
        binding.statusText.text = getString(R.string.status_checking)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    app.api.whoAmI(AppKeyStore.Credentials(keyId, secret))
                }
            }
            binding.btnSave.isEnabled = true
            result.onSuccess { whoAmI ->
                if (!whoAmI.ok) {
                    binding.statusText.text = getString(R.string.error_auth_failed)
                    return@onSuccess
                }
                try {
                    // Cookie errors are swallowed so a failure here cannot block saving
                    // credentials that whoAmI accepted.
                    app.cookieJar.clear()
                } catch (_: Exception) {
                }
                app.keyStore.save(
                    keyId = keyId,
                    secret = secret,
                    label = whoAmI.label.ifBlank { app.keyStore.loadLabel() },
                )
                // A blank username from whoAmI is not passed to saveUsername.
                if (whoAmI.username.isNotBlank()) {
                    app.keyStore.saveUsername(whoAmI.username)
                }
                // Background polling and the watch service start before the board opens; finish()
                // takes this screen off the back stack.
                AlertPollWorker.schedule(this@SetupActivity)
                AlertWatchService.start(this@SetupActivity)
                startActivity(Intent(this@SetupActivity, LiveBoardWebActivity::class.java))
                finish()
            }.onFailure { e ->
                binding.statusText.text =
                    getString(R.string.error_auth_failed) + "\n" + (e.message.orEmpty())
            }
        }
    }
}
