/*
 * Shows the company name as a button label and falls back to the text word picks from zh when the
 * name is empty.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.BusinessDetail

internal class CompanyButtonLabel(private val value: BusinessDetail, private val zh: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(value.companyName.ifEmpty { word(zh, "查看企业", "View company") })
    }
}
