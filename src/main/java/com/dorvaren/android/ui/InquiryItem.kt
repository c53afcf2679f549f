/*
 * Lazy-list item content that shows the inquiry launcher for one trade detail.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.TradeDetail

internal class InquiryItem(
    private val app: AppModel,
    private val url: String,
    private val d: TradeDetail,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Of the detail, only its title is passed on, together with the app model and url.
        InquiryLaunch(app, url, d.title)
    }
}
