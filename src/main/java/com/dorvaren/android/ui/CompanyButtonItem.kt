/*
 * Renders a lazy-list item as a text button labelled by CompanyButtonLabel, and a tap passes the
 * company URL and name to model.push under the "company" tag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.BusinessDetail

internal class CompanyButtonItem(private val model: SourcingModel, private val value: BusinessDetail, private val zh: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // heightIn keeps the tap target at least 48dp tall even with a one-line label, and the
        // testTag lets UI tests find the button.
        TextButton({ model.push("company", value.companyUrl, value.companyName) }, Modifier.heightIn(min = 48.dp).testTag("product_company")) { CompanyButtonLabel(value, zh)(this) }
    }
}
