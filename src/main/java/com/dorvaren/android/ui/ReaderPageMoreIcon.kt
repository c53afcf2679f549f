/*
 * Draws the reader_more drawable as an icon, with the content description More, or the Chinese
 * string when zh is true, for screen readers.
 */
package com.dorvaren.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.dorvaren.android.R

import kotlin.Unit

internal class ReaderPageMoreIcon(
    private val zh: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            painter = painterResource(id = R.drawable.reader_more),
            contentDescription = if (zh) "更多" else "More",
        )
    }
}
