/*
 * Renders the company menu row for the section at the given index and, when tapped, closes the
 * menu and asks the model to open that section.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.CompanyUrls

@Composable
internal fun LazyItemScope.CompanyMenuItem(
    index: Int,
    sections: List<String>,
    labels: List<String>,
    model: SourcingModel,
    menu: MutableState<Boolean>,
) {
    // The index must lie within sections, and a key k also gives the row the test tag
    // company_menu_k.
    val key = sections[index]
    // Labels follow the order of all known sections, not of the shown ones.
    BusinessChoice(
        labels[CompanyUrls.sections.indexOf(key)],
        "company_menu_$key",
        { setCompanyMenuOpen(menu, false); model.companySection(key) },
    )
}
