/*
 * Renders one business field as a single lazy-list text row in body style.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.BusinessField

internal class FieldLineItem(
    private val field: BusinessField
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The name and value are joined by a full-width colon, not an ASCII one.
        Text("${field.name}：${field.value}", style = Tokens.body)
    }
}
