/*
 * Draws the reader_back drawable as an icon, with the content description Back, or the Chinese
 * string when zh is true, for screen readers.
 */
package com.dorvaren.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.dorvaren.android.R

import kotlin.Unit

internal class ReaderPageBackIcon(
    private val zh: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            painter = painterResource(id = R.drawable.reader_back),
            contentDescription = if (zh) "返回" else "Back",
        )
    }
}
