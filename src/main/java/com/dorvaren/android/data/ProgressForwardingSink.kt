/*
 * Passes bytes through to the wrapped sink and reports upload progress as a whole percentage,
 * keeping its running count and last reported value in Ref holders owned by the caller.
 */
package com.dorvaren.android.data

import kotlin.jvm.internal.Ref
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

internal class ProgressForwardingSink(
    sink: BufferedSink,
    private val sent: Ref.LongRef,
    private val total: Long,
    private val lastPercent: Ref.IntRef,
    private val progress: (Int) -> Unit,
) : ForwardingSink(sink) {
    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        sent.element += byteCount
        // 2,048 of 8,192 bytes gives 25; an unknown or zero total always reports 0.
        val percent =
            if (total > 0) (sent.element * 100 / total).toInt().coerceIn(0, 100) else 0
        // Only report when the percentage actually changes.
        if (percent != lastPercent.element) {
            lastPercent.element = percent
            progress(percent)
        }
    }
}
