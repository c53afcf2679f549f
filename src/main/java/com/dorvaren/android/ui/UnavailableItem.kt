/*
 * Shows a hint that content is unavailable, with an optional status code, then a retry button that
 * calls the sourcing model's loadRoute with true.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dorvaren.android.SourcingModel

internal class UnavailableItem(
    private val zh: Boolean,
    private val status: Int,
    private val model: SourcingModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(
            if (zh) {
                "内容暂不可用、已过期或网络失败" + (if (status > 0) "（$status）" else "")
            } else {
                "Content unavailable, expired or offline" + (if (status > 0) " ($status)" else "")
            },
            style = Tokens.hint,
        )
        TextButton(onClick = { model.loadRoute(true) }) {
            Text(if (zh) "重试" else "Retry")
        }
    }
}
