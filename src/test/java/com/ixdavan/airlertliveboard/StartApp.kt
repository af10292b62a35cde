/*
 * Runs the app end to end by polling rather than waiting on events. Each pass drains the main
 * looper, opens any activity of this package that was started, and renders the current activity's
 * visible views as text. The quiet timer restarts whenever that text changes or any start is seen.
 * The loop also stops after 60 s overall, so an app that keeps changing screens still ends.
 */
package com.ixdavan.airlertliveboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command's launcher, not a test (surefire's default patterns leave it out): runs the manifest's
 * launcher activity in Robolectric, with the optional link `airlert.link` as the intent's data, follows each
 * activity the app starts until nothing changes for 3 s, then prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AppTest.stillBadges(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // A missing or blank property leaves the launch intent without data.
        System.getProperty("airlert.link").orEmpty().ifBlank { null }?.let { launch.data = Uri.parse(it) }
        var activity = open(launch)
        var screen = ""
        var quietSince = System.currentTimeMillis()
        val end = quietSince + 60_000
        while (System.currentTimeMillis() - quietSince < 3_000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            // Starts aimed at other packages are taken off the queue but not opened.
            if (next?.component?.packageName == app.packageName) activity = open(next)
            val now = describe(activity)
            if (now != screen || next != null) quietSince = System.currentTimeMillis()
            screen = now
            Thread.sleep(50)
        }
        println(screen)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun describe(activity: Activity): String = buildString {
        appendLine("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        fun walk(v: View) {
            if (!v.isShown) return
            // Views without an id, or whose id has no resource entry, get an empty name.
            val name = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
            // Button and EditText are TextViews too, so their branches must come before the
            // TextView one.
            when {
                v is WebView -> appendLine("web $name: ${shadowOf(v).lastLoadedUrl ?: "(nothing loaded)"}")
                v is EditText -> appendLine("field $name [${v.hint ?: ""}]: ${v.text}")
                v is Button -> appendLine("button: ${v.text}")
                v is ImageButton -> appendLine("button: ${v.contentDescription ?: name}")
                // Blank text views are skipped; statusText, pairStatus and subtitleBar are printed
                // as status lines.
                v is TextView && v.text.isNotBlank() ->
                    appendLine("${if (name in setOf("statusText", "pairStatus", "subtitleBar")) "status" else "text"}: ${v.text}")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
