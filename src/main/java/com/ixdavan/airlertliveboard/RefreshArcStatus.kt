package com.ixdavan.airlertliveboard

import android.view.View

import org.json.JSONObject

/**
 * Show the ARC status chip, colored by whether every ARC link reports systems_ok; hide it when
 * ARC isn't configured or has no links.
 */
internal fun LiveBoardWebActivity.refreshArcStatus(meta: JSONObject) {
    val links = meta.optJSONArray("links")
    // A missing flag counts as not configured, so the chip stays hidden even when links are
    // present.
    val configured = meta.optBoolean("arc_configured", false)
    if (!configured || links == null || links.length() == 0) {
        binding.btnArcStatus.visibility = View.GONE
        return
    }
    var allOk = true
    for (i in 0 until links.length()) {
        val link = links.optJSONObject(i)
        // A non-object entry or a missing systems_ok counts as unhealthy, so one bad link turns
        // the chip red.
        if (link == null || !link.optBoolean("systems_ok", false)) allOk = false
    }
    binding.btnArcStatus.visibility = View.VISIBLE
    // Blue when every link is healthy, red otherwise.
    binding.btnArcStatus.setTextColor(if (allOk) 0xFF4FC3F7.toInt() else 0xFFEF5350.toInt())
}
