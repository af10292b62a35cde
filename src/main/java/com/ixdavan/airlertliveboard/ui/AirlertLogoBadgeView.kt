package com.ixdavan.airlertliveboard.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ixdavan.airlertliveboard.R
import kotlin.math.roundToInt

/**
 * Compact circular badge with the AIRlert outline image and an
 * "AIRlert™" text label, an elevation shadow, and four spin modes:
 *
 *  - Idle — no rotation.
 *  - Slow (4s/rev, counter-clockwise) — used by the heartbeat loop.
 *  - Fast (500ms/rev) — first phase of the new-message reaction.
 *  - Blur (150ms/rev) — second phase of the new-message reaction.
 *
 * Tapping the badge plays a quick tap-feedback scale bounce plus the same
 * reaction as a new message, for immediate visual confirmation on direct
 * touch.
 */
class AirlertLogoBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val label: TextView

    private var spinAnimator: ObjectAnimator? = null
    private var sequence: AnimatorSet? = null

    private var heartbeatLoop = false

    enum class Mode { Idle, Slow, Fast, Blur }

    private var currentMode: Mode = Mode.Idle

    init {
        // --- Base frame ------------------------------------------------------
        val sizePx = (56f * resources.displayMetrics.density).roundToInt()
        minimumWidth = sizePx
        minimumHeight = sizePx
        // Keeps any params already present. Otherwise 56dp square.
        layoutParams = layoutParams ?: LayoutParams(sizePx, sizePx)
        background = ContextCompat.getDrawable(context, R.drawable.bg_airlert_logo_badge)
        isClickable = true
        isFocusable = true
        // --- Surface: elevation shadow ---------------------------------------
        elevation = 6f * resources.displayMetrics.density

        // --- Outline PNG glyph -----------------------------------------------
        val glyph = AppCompatImageView(context).apply {
            setImageResource(R.drawable.airlert_mat_outline)
            scaleType = ImageView.ScaleType.FIT_XY
            // Children are hidden from accessibility, so only the frame's contentDescription is
            // announced.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(
            glyph,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )

        // --- Text label ------------------------------------------------------
        label = AppCompatTextView(context).apply {
            text = "AIRlert™"
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * resources.displayMetrics.density)
            letterSpacing = -0.025f
            gravity = Gravity.CENTER
            includeFontPadding = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(
            label,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )

        contentDescription = "AIRlert"

        setOnClickListener {
            // Tap feedback — a quick scale pulse (1.0 -> 0.95 -> 1.0).
            animate()
                .scaleX(0.95f).scaleY(0.95f)
                .setDuration(80)
                .withEndAction {
                    animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                }
                .start()
            // Also play the same new-message reaction so direct touch has
            // an immediate, obvious visual response.
            playNewMessage()
        }

        // Request the heartbeat loop; a cycle only runs while attached to a window.
        playHeartbeat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // Grow the badge on the largest display tiers (640dp+ smallest
        // width); smaller screens keep the compact badge size.
        val baseDp = if (resources.configuration.smallestScreenWidthDp >= 640) 64f else 56f
        // Always square and driven by width. An exact positive width is used as is; otherwise
        // 56dp, or 64dp on 640dp+ screens (64dp at density 2 is 128px).
        val measuredSize = MeasureSpec.getSize(widthMeasureSpec)
            .takeIf { MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && it > 0 }
            ?: (baseDp * density).roundToInt()
        val size = MeasureSpec.makeMeasureSpec(measuredSize, MeasureSpec.EXACTLY)
        super.onMeasure(size, size)

        // Scale the "AIRlert" label's font size to match the badge's
        // actual outer diameter so it stays proportionate rather than
        // looking cramped/small once the badge has grown.
        val labelTextSizeSp = if (measuredSize >= 60f * density) {
            11f
        } else if (measuredSize >= 50f * density) {
            10f
        } else {
            7.5f
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSizeSp * density)
    }

    /** Starts the looping heartbeat cycle — the default "screen is alive" state. */
    fun playHeartbeat() {
        heartbeatLoop = true
        runHeartbeatCycle()
    }

    /**
     * New-message reaction:
     *   1) Fast spin (500ms/rev) for 1s.
     *   2) Blur spin (150ms/rev), fading out from 1.5s over 2s.
     *   3) Stop spinning at 3.5s, fade back in from 3.6s, then return to
     *      the heartbeat.
     */
    fun playNewMessage() {
        // Clear the loop flag before cancelling: cancel also fires the heartbeat set's
        // onAnimationEnd, which would otherwise post another cycle.
        heartbeatLoop = false
        cancelSequence()

        // Set after cancelSequence, because cancelling the old set runs its end listener, which
        // forces Idle.
        setSpinMode(Mode.Fast)
        setAlpha(1f)

        // Fast spin for 1s, then switch to the blur spin.
        val fastSpin = delayAction(1000L) {
            setSpinMode(Mode.Blur)
        }
        val fadeOut = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f).apply {
            startDelay = 1500L
            duration = 2000L
        }
        val idleTransition = delayAction(3500L) {
            setSpinMode(Mode.Idle)
        }
        val fadeIn = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).apply {
            startDelay = 3600L
            duration = 2000L
        }

        val play = AnimatorSet().apply {
            playTogether(fastSpin, fadeOut, idleTransition, fadeIn)
            addListener(object : AnimatorListenerAdapter() {
                // cancel() also calls onAnimationEnd, so this flag keeps a reaction that was
                // replaced or stopped from restarting the heartbeat.
                private var canceled = false

                override fun onAnimationCancel(animation: Animator) {
                    canceled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Drop back to the resting heartbeat once the
                    // reaction has finished on its own.
                    setSpinMode(Mode.Idle)
                    // Also runs on cancel, so a stopped reaction never leaves the badge faded.
                    this@AirlertLogoBadgeView.alpha = 1f
                    if (!canceled && isAttachedToWindow) playHeartbeat()
                }
            })
        }
        play.start()
        sequence = play
    }

    /** Freezes the badge fully still. */
    fun setIdleStill() {
        heartbeatLoop = false
        cancelSequence()
        setSpinMode(Mode.Idle)
        alpha = 1f
    }

    // MARK: - Internals

    /**
     * Runs one heartbeat cycle: slow rotation while fading out, stop
     * spinning at 2.5s, fade back in, then loops while [heartbeatLoop] is true.
     */
    private fun runHeartbeatCycle() {
        // Does nothing before attach, as when called from init; heartbeatLoop stays true.
        if (!heartbeatLoop || !isAttachedToWindow) return

        cancelSequence()
        setSpinMode(Mode.Slow)
        setAlpha(1f)

        // Fade out while spinning slowly
        val fadeOut = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f).apply {
            startDelay = 500L   // 0.5s after spin starts
            duration = 2000L
        }
        // Stop spinning once fully faded out
        val idleTransition = delayAction(2500L) {
            setSpinMode(Mode.Idle)
        }
        val fadeIn = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).apply {
            startDelay = 2600L
            duration = 2000L
        }

        val play = AnimatorSet().apply {
            playTogether(fadeOut, idleTransition, fadeIn)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Reset alpha to full after idle period
                    this@AirlertLogoBadgeView.alpha = 1f
                    // Loop only if we're still supposed to be heartbeating.
                    if (heartbeatLoop && isAttachedToWindow) {
                        // Posted so the next cycle, which cancels `sequence`, does not start from
                        // inside this set's own end callback.
                        post { runHeartbeatCycle() }
                    }
                }
            })
        }
        play.start()
        sequence = play
    }

    /** Builds a no-op ObjectAnimator that just fires [action] after [delayMs]. */
    private fun delayAction(delayMs: Long, action: () -> Unit): ObjectAnimator {
        // Rotation is read once, when built. The action is hooked to start, so it runs when
        // startDelay has passed, not after the 1ms run, and never if cancelled first.
        return ObjectAnimator.ofFloat(this, View.ROTATION, rotation, rotation).apply {
            startDelay = delayMs
            duration = 1L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    action()
                }
            })
        }
    }

    private fun setSpinMode(mode: Mode) {
        // Skips restarting an already running spin. Idle has no animator, so it always falls
        // through and cancels.
        if (currentMode == mode && spinAnimator?.isRunning == true) return
        currentMode = mode
        spinAnimator?.cancel()
        spinAnimator = null
        when (mode) {
            Mode.Idle -> Unit
            Mode.Slow -> {
                // 360 to 0 turns counter-clockwise. Each new spin restarts from its start angle.
                spinAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 360f, 0f).apply {
                    duration = 4000L
                    interpolator = LinearInterpolator()
                    repeatCount = ValueAnimator.INFINITE
                    start()
                }
            }
            Mode.Fast -> {
                spinAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
                    duration = 500L
                    interpolator = LinearInterpolator()
                    repeatCount = ValueAnimator.INFINITE
                    start()
                }
            }
            Mode.Blur -> {
                spinAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
                    duration = 150L
                    interpolator = LinearInterpolator()
                    repeatCount = ValueAnimator.INFINITE
                    start()
                }
            }
        }
    }

    private fun cancelSequence() {
        sequence?.cancel()
        sequence = null
        // currentMode is left as is; with spinAnimator null, the next setSpinMode rebuilds the
        // spin even for the same mode.
        spinAnimator?.cancel()
        spinAnimator = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts the heartbeat requested before attach (as from init).
        if (heartbeatLoop) runHeartbeatCycle()
    }

    override fun onDetachedFromWindow() {
        // Cleared first so the end callbacks fired by cancelSequence do not post another cycle.
        heartbeatLoop = false
        cancelSequence()
        super.onDetachedFromWindow()
    }
}
