/*
 * Draws the header of a member workbench list item: a circular avatar and an identity column that
 * both open the "edit" action, a message summary beside the name, and workbench stats. The large
 * flag decides where the stats go: inside the identity column or below the whole avatar row. Taps
 * from the avatar, the name, the messages and the stats all go through memberWorkbenchAction or
 * its Ref wrappers, using the member, app and sheet captured at construction. Each label is picked
 * between Chinese and English by the zh flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.R
import com.dorvaren.android.WorkbenchModel

/**
 * Inputs are kept as constructor fields and the UI is drawn by invoke, so a lazy list item can
 * build this once and call it like a composable; the itemScope argument is never read.
 */
internal class MemberWorkbenchItemContent(
    private val large: Boolean,
    private val app: AppModel,
    private val model: WorkbenchModel,
    private val sheet: MutableState<Boolean>,
    private val member: MemberModel,
    private val zh: Boolean
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // One lambda is shared by the avatar and the identity column, so both taps open the same
        // "edit" target.
        val openEdit: () -> Unit = {
            memberWorkbenchAction(member, app, sheet, "edit")
        }
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Tokens.memberHeader)
                .padding(
                    horizontal = 16.dp,
                    vertical = Tokens.memberHeaderInset
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.memberGutter)) {
                // The label is set on this Box's semantics because the fallback icon passes null
                // as its own description.
                Box(
                    modifier = Modifier.size(Tokens.memberAvatar).clip(CircleShape).background(Color.White)
                        .clickable(role = Role.Button, onClick = openEdit).semantics { contentDescription = label(zh, "个人资料", "Profile") }.testTag("member_avatar"),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty avatar string selects the bundled profile icon, tinted with
                    // Tokens.muted; any other value is drawn by PrivateAvatar.
                    if (model.avatar.isNotEmpty()) PrivateAvatar(model.avatar) else Icon(painterResource(R.drawable.member_profile), null, Modifier.size(32.dp), tint = Tokens.muted)
                }
                // weight(1f) gives this column the width left after the avatar and gutter, and
                // heightIn keeps the tap area at least 48 dp tall.
                Column(
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).clickable(role = Role.Button, onClick = openEdit),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A signed-in user with a null summary or a blank name gets the generic
                        // member label; for example, a name of "  " fails takeIf and shows "SWYHUB
                        // member" when zh is false.
                        val greeting = if (app.account.signedIn) {
                            model.summary?.name?.takeIf { it.isNotBlank() } ?: label(zh, "牧境通会员", "SWYHUB member")
                        } else {
                            label(zh, "登录 / 注册", "Sign in / Register")
                        }
                        Text(
                            greeting,
                            modifier = Modifier.weight(1f).testTag("member_identity"),
                            style = Tokens.title,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The target string chosen inside the message summary is passed straight
                        // to memberWorkbenchAction.
                        MemberMessageSummary(app = app, subdued = true) { target ->
                            memberWorkbenchAction(member, app, sheet, target)
                        }
                    }
                    // In the compact layout the stats sit as one row under the name, inside the
                    // clickable column.
                    if (!large) {
                        WorkbenchStats(app, model, stacked = false, open = MemberWorkbenchActionRef1(member, app, sheet))
                    }
                }
            }
            // In the large layout the stats are stacked below the avatar row and span the full
            // width.
            if (large) WorkbenchStats(app, model, stacked = true, open = MemberWorkbenchActionRef2(member, app, sheet))
        }
    }
}
