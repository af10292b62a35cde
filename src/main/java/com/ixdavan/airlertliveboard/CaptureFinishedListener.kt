package com.ixdavan.airlertliveboard

import android.view.PixelCopy

import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting frame capture with whether PixelCopy succeeded. */
internal class CaptureFinishedListener(private val cont: CancellableContinuation<Boolean>) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // Any result other than SUCCESS resumes with false instead of throwing into the waiting
        // capture.
        cont.resume(copyResult == PixelCopy.SUCCESS, CaptureResumeIgnore)
    }
}
