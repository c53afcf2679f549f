/*
 * Draws each company link of a lazy list as a choice row. Its click handler comes from
 * companyLinkClick, which receives the model, the link and the shared menu state.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.CompanyLink

internal class CompanyLinkItem(
    private val items: List<CompanyLink>,
    private val model: SourcingModel,
    private val menuDelegate: MutableState<CompanyLink?>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val link = items[index]
        // Keyed on model and link, so the handler is rebuilt only when either changes; a new
        // menuDelegate alone does not rebuild it.
        val click = remember(model, link) { companyLinkClick(model, link, menuDelegate) }
        BusinessChoice(link.title, "company_about_link", click)
    }
}
