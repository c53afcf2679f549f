/*
 * Draws a specifications heading for a detail item, with Chinese or English text chosen by the zh
 * flag, and adds a placeholder line when the detail has none.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.dorvaren.android.data.BusinessDetail

internal class ProductSpecsItem(
    private val zh: Boolean,
    private val value: BusinessDetail
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            word(zh, "全部规格", "All specifications"),
            Modifier.testTag("product_specs_heading"),
            style = Tokens.title
        )
        // When the list is not empty, only the heading is drawn here.
        if (value.specifications.isEmpty()) {
            Text(word(zh, "暂无已发布规格", "No published specifications"), style = Tokens.body)
        }
    }
}
