package com.ixdavan.airlertliveboard

/** No-op cancellation handler passed when the PixelCopy callback resumes the capture. */
internal object CaptureResumeIgnore : (Throwable) -> Unit { override fun invoke(t: Throwable) = Unit }
