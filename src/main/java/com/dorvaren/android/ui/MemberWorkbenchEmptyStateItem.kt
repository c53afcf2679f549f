/*
 * Shows the placeholder for an empty member workbench list: a centered icon picked by the current
 * tab, a message picked by sign-in and history state, and a sign-in button while signed out. The
 * class is itself a composable function of LazyItemScope, so an instance can be passed directly as
 * a lazy item body; the scope argument goes unused. Every value it shows is read from the
 * constructor's models during composition, so it recomposes when their observed state changes.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.R
import com.dorvaren.android.WorkbenchModel

internal class MemberWorkbenchEmptyStateItem(
    private val model: WorkbenchModel,
    private val app: AppModel,
    private val zh: Boolean,
    private val member: MemberModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only "favorite" and "like" have their own drawables; any other tab, "history"
            // included, falls back to the works icon. The icon is decorative, so its content
            // description is null.
            Icon(
                painterResource(when (model.tab) {
                    "favorite" -> R.drawable.member_favorite
                    "like" -> R.drawable.member_like
                    else -> R.drawable.member_works
                }),
                null,
                Modifier.size(32.dp),
                tint = Tokens.muted.copy(alpha = 0.4f),
            )
            // The branches are checked in order, so a signed-out user on the history tab gets the
            // sign-in message, not the history-off one. The history message needs both the
            // "history" tab and historyEnabled false on the page.
            val (zhText, enText) = when {
                !app.account.signedIn -> "登录后查看文章记录" to "Sign in to view article history"
                model.tab == "history" && !model.page.historyEnabled -> "浏览记录已关闭，可在隐私设置中开启" to "Reading history is off. Enable it in privacy settings."
                else -> "暂无相关文章" to "No articles yet"
            }
            // Both language variants are passed to label together with the zh flag.
            Text(label(zh, zhText, enText), style = Tokens.hint)
            if (!app.account.signedIn) {
                // Keyed on member, so the same click lambda survives recompositions until a
                // different member model arrives.
                val openSignIn = remember(member) { { member.open("signin") } }
                TextButton(
                    onClick = openSignIn,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { MemberWorkbenchSignInContent(zh)(this) }
            }
        }
    }
}
