/*
 * Picks a row's submit-button label from the community model and the app's sign-in state.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel

internal class CommunityReaderSubmitLabel(
    private val model: CommunityModel,
    private val zh: Boolean,
    private val app: AppModel,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            when {
                // Busy is checked first, so a signed-out user still sees the submitting text while
                // an action runs.
                model.actionBusy -> ct(zh, "提交中…", "Submitting…")
                !app.account.signedIn -> ct(zh, "登录后发布", "Sign in to post")
                else -> ct(zh, "提交", "Submit")
            },
        )
    }
}
