/*
 * Lazy-list header for a product that shows the title, a kind label, the code and category when
 * they are non-empty, and an offline notice when cachedCopy is set.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.BusinessDetail

internal class ProductTitleItem(private val value: BusinessDetail, private val zh: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(value.title, style = Tokens.title)
        // A member path in requestedUrl wins over companyUrl, so a member URL with a company link
        // still reads as a member product, and with no company link the product reads as public.
        Text(if (value.requestedUrl.contains("/products/member/")) word(zh, "个人产品", "Member product") else if (value.companyUrl.isNotEmpty()) word(zh, "企业产品", "Company product") else word(zh, "公开产品", "Public product"), style = Tokens.metadata)
        if (value.code.isNotEmpty()) Text(value.code, style = Tokens.metadata)
        if (value.category.isNotEmpty()) Text(value.category, style = Tokens.metadata)
        if (value.cachedCopy) Text(word(zh, "当前网络不可用，显示上次内容", "Network unavailable; showing previous content"), style = Tokens.body)
    }
}
