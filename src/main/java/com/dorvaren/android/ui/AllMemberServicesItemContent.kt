/*
 * Draws one entry of a lazy list of route and label pairs as a full-width button, at least 56 dp
 * tall, that opens its route through member.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel

internal class AllMemberServicesItemContent(
    private val items: List<Pair<String, String>>,
    private val member: MemberModel,
    private val app: AppModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items throws here.
        val (route, label) = items[index]
        // Routes that need an account lead to sign-in while signed out.
        val action = remember(member, app, route) {
            {
                // Sign-in state is read when the button is tapped, not when the lambda is
                // remembered; for example, "manage:x" while signed out opens "signin".
                member.open(
                    if (!app.account.signedIn && (route.startsWith("workspace:") || route.startsWith("manage:") || route == "inquiries")) "signin" else route
                )
            }
        }
        // The test tag replaces colons with underscores, so "workspace:a" gives
        // "member_all_workspace_a".
        TextButton(onClick = action, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("member_all_" + route.replace(':', '_'))) {
            Text(label, modifier = Modifier.fillMaxWidth(), style = Tokens.body)
        }
    }
}
