/*
 * Supplies badge content for a badged box: a small count badge, or no composable output at all
 * when count is null.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import kotlin.Unit

private class ReaderActionIconBadge(
    private val count: Long?,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(badgedBox: BoxScope) {
        count?.let {
            Badge {
                // Counts above 999 show as 999+, so 1000 renders 999+ while 999 renders 999;
                // negative values print unchanged.
                Text(
                    text = if (it > 999) "999+" else it.toString(),
                    fontSize = 10.sp,
                )
            }
        }
    }
}
