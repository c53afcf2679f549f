/*
 * Shows the sign-in text inside a row, with label choosing the Chinese or English string according
 * to zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MemberWorkbenchSignInContent(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(label(zh, "登录牧境通", "Sign in"))
    }
}
