package com.ixdavan.airlertliveboard

import kotlinx.coroutines.CancellationException

/**
 * Capture one WebView frame of a diagnostic burst, record its pixel hash and save it to the
 * gallery. Exceptions are caught and reported as a text line instead of being rethrown; a
 * cancellation is rethrown so the burst stops.
 */
internal suspend fun LiveBoardWebActivity.captureBurstFrame(i: Int, hashes: MutableList<Long>, stamp: String): String =
    runCatching {
        val w = binding.webView.width
        val h = binding.webView.height
        // A zero-sized WebView yields no frame to copy, so this returns a status line instead of
        // attempting a capture.
        if (w <= 0 || h <= 0) return@runCatching "frame $i: webview has no size"
        val bmp = captureWebViewFrame(w, h) ?: return@runCatching "frame $i: capture returned nothing"
        // Sample a sparse pixel grid (every 64 px, starting at 8) into a rolling hash.
        var hash = 1125899906842597L
        // With a width of 200 this samples x = 8, 72 and 136. A side of 8 px or less leaves the
        // hash at its seed.
        for (y in 8 until h step 64) {
            for (x in 8 until w step 64) {
                hash = 31 * hash + bmp.getPixel(x, y)
            }
        }
        // The hash is recorded before saving, so the frame still counts even when the gallery save
        // fails.
        hashes.add(hash)
        val name = "airlert-diag-$stamp-$i.png"
        val saved = saveBitmapToGallery(bmp, name)
        bmp.recycle()
        "frame $i: hash=" + java.lang.Long.toHexString(hash).takeLast(8) +
            (if (saved) " saved Pictures/AIRlert/$name" else " (gallery save failed)")
    }.getOrElse { if (it is CancellationException) throw it else "frame $i: capture failed ${it.message}" }
