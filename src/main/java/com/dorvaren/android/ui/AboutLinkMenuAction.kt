/*
 * Closes the company menu by clearing its flag, then asks the model to show the about section at
 * this link's URL.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.CompanyLink

internal class AboutLinkMenuAction(
    private val model: SourcingModel,
    private val link: CompanyLink,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCompanyMenuOpen(menu, false); model.companySection("about", link.url)
    }
}
