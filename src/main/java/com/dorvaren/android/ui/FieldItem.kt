/*
 * Renders each business field of a lazy list as one body-styled text line.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.data.BusinessField

internal class FieldItem(
    private val items: List<BusinessField>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val field = items[index]
        // Name and value are joined by a full-width colon, so "Capital" and "1M" show as
        // "Capital：1M".
        Text("${field.name}：${field.value}", style = Tokens.body)
    }
}
