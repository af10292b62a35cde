package com.ixdavan.airlertliveboard

/** No-op cancellation handler used when resuming the frame capture. */
internal object CaptureCancelIgnore : (Throwable) -> Unit { override fun invoke(t: Throwable) = Unit }
