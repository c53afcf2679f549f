/*
 * Shows the company page title as a lazy list item, styled with the title token.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.data.CompanyPublicPage

@Composable
internal fun LazyItemScope.CompanyTitleText(page: CompanyPublicPage) = Text(
    page.title,
    style = Tokens.title,
)
