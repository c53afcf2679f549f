/*
 * Outlined, full-width button item that passes the detail's company value to the openCompany
 * callback on tap, with a label chosen by zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.data.TradeDetail

internal class TradeCompanyLink(
    private val openCompany: (String) -> Unit,
    private val d: TradeDetail,
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The 48 dp minimum height keeps the touch target at Material's usual minimum even when
        // the label is short.
        OutlinedButton(
            onClick = { openCompany(d.company) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(if (zh) "查看发布企业及公开联系方式" else "Company and public contacts") }
    }
}
