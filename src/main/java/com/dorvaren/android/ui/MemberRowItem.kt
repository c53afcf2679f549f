/*
 * Renders one item of a lazy member list, choosing its layout and buttons from the current route's
 * feature and from the row's own fields. One instance serves the whole list and is called with an
 * index per item. Several feature blocks can apply to the same row, and the public-link button
 * appears under any feature. Each button hands off to a private helper at the end of the file. A
 * helper either opens a MemberRoute, calls the workspace model directly, or passes a prompt and a
 * deferred model action to ask along with the shared confirmText and confirm states.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.MemberRoute
import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.data.MemberNoticeRoutes
import com.dorvaren.android.data.MemberRow

/**
 * Takes the list and the shared state once, so each item needs only its index. Every row shares
 * the two MutableState fields, and only the confirming buttons pass them on to ask.
 */
internal class MemberRowItem(
  private val items: List<MemberRow>,
  private val model: MemberWorkspaceModel,
  private val app: AppModel,
  private val me: MemberModel,
  private val zh: Boolean,
  private val confirmText: MutableState<String>,
  private val confirm: MutableState<() -> Unit>
) {

  /**
   * Reads items[i], so i must lie in 0 until items.size or the lookup throws
   * IndexOutOfBoundsException.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val row = items[i]
    // The test tag is built from row.id, so tests find a row by its id rather than by its
    // position.
    Column(Modifier.fillMaxWidth().testTag("member_row_${row.id}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // In a chat the row is drawn as a bubble. Both its alignment and its colour depend on
      // row.mine, which puts the user's own messages at the end side.
      if (model.route.feature == "chat") {
        Column(
          Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = if (row.mine) Alignment.End else Alignment.Start
        ) {
          Text(row.name, style = Tokens.metadata)
          Surface(shape = RoundedCornerShape(12.dp), color = if (row.mine) Tokens.memberHeader else Tokens.search) {
            Text(row.text, modifier = Modifier.padding(12.dp), style = Tokens.body)
          }
          Text(row.time, style = Tokens.metadata)
        }
      } else {
        // Falls back to the username when the name is blank. Text and reply are each shown only
        // when non-empty.
        Text(row.name.ifBlank { row.username }, style = Tokens.body)
        if (row.text.isNotEmpty()) Text(row.text, style = Tokens.body)
        if (row.reply.isNotEmpty()) Text(row.reply, style = Tokens.body)
        // Blank parts are dropped before joining. Time "10:00" with status "accepted" gives "10:00
        // · accepted", a blank status gives just "10:00", and both blank give an empty line.
        Text(listOf(row.time, row.status).filter { it.isNotBlank() }.joinToString(" · "), style = Tokens.metadata)
      }
      // Only a positive unread count shows a badge, so zero or a negative count shows nothing.
      if (row.unread > 0) Badge {
        Text(wt(zh, "${row.unread} 条新消息", "${row.unread} messages"), modifier = Modifier.semantics { contentDescription = wt(zh, "未读消息 ${row.unread}", "Unread messages ${row.unread}") })
      }
      // The open button appears only when the destination resolves to a route for the app's
      // language, so an unresolvable destination gets no button.
      if (model.route.feature == "notifications" && MemberNoticeRoutes.resolve(row.destination, app.language) != null) {
        TextButton(
          onClick = { openNotice(model, app, row) },
          modifier = Modifier.heightIn(min = 48.dp).testTag("member_notice_open_${row.id}"),
          enabled = !model.busy
        ) {
          Text(
            wt(zh, "打开通知", "Open notice"),
            modifier = Modifier.semantics {
              contentDescription = wt(zh, "打开通知目标", "Open notice destination")
            }
          )
        }
      }
      // The buttons sit in a horizontally scrolling row because one row can carry several of them,
      // such as Open profile, Follow, Accept, Decline and Block on a request.
      if (model.route.feature in setOf("friend", "requests", "search", "following", "followers", "message", "blocked")) {
        Row(
          modifier = Modifier.horizontalScroll(rememberScrollState()),
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.Start
        ) {
          TextButton(onClick = { primaryAction(model, row, app) }, enabled = !model.busy) {
            Text(wt(zh, "查看主页", "Open profile"))
          }
          // This Remove friend button asks for confirmation, like the "remove" action built below.
          if (row.status == "accepted") TextButton(onClick = { confirmAction(wt(zh, "删除好友", "Remove friend"), model, app, "remove", row, confirmText, confirm) }, enabled = !model.busy) {
            Text(wt(zh, "删除好友", "Remove friend"))
          }
          // A blocked row gets only Unblock. Any other row gets follow or unfollow first and block
          // last, with a middle part chosen in order. A request gets Accept and Decline whatever
          // its status, "accepted" gets Remove friend, "pending" gets nothing, and any other
          // status gets Add friend.
          val actions = if (model.route.feature == "blocked") listOf("unblock" to wt(zh, "解除屏蔽", "Unblock"))
          else listOf(
            (if (row.following) "unfollow" else "follow") to wt(zh, if (row.following) "取消关注" else "关注", if (row.following) "Unfollow" else "Follow")
          ) + when {
            model.route.feature == "requests" -> listOf("accept" to wt(zh, "接受", "Accept"), "decline" to wt(zh, "拒绝", "Decline"))
            row.status == "accepted" -> listOf("remove" to wt(zh, "删除好友", "Remove friend"))
            row.status == "pending" -> emptyList()
            else -> listOf("request" to wt(zh, "加好友", "Add friend"))
          } + listOf("block" to wt(zh, "屏蔽", "Block"))
          // Every key here goes through confirmAction, so each of these steps asks first. They are
          // also disabled while the model is busy or needs a refresh, whereas Open profile checks
          // only busy.
          actions.forEach { (key, label) ->
            TextButton(
              onClick = { confirmAction(label, model, app, key, row, confirmText, confirm) },
              modifier = Modifier.heightIn(min = 48.dp),
              enabled = !model.busy && !model.needsRefresh
            ) {
              Text(label)
            }
          }
        }
      }
      // Edit appears only for a news draft and the forum button only for a discussion draft.
      // Delete shows for any kind but stays disabled unless row.version is above 0, so a version
      // of 0 cannot be deleted.
      if (model.route.feature == "drafts") {
        if (row.kind == "news") TextButton(onClick = { newsDraftAction(model, row, app) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !model.busy) {
          Text(wt(zh, "编辑", "Edit"))
        }
        if (row.kind == "discussion") TextButton(onClick = { discussionAction(me, row, app) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !model.busy) {
          Text(wt(zh, "新闻和讨论", "News and Discussions"))
        }
        TextButton(onClick = { deleteDraftAction(zh, model, app, row, confirmText, confirm) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !model.busy && !model.needsRefresh && row.version > 0) {
          Text(wt(zh, "删除", "Delete"))
        }
      }
      if (row.url.isNotEmpty()) TextButton(
        onClick = { openUrlAction(model, row) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = !model.busy
      ) {
        Text(if (zh) "打开公开链接" else "Open public link")
      }
      // Shown only when the row has a positive peer, and the route it builds uses that peer rather
      // than row.id.
      if (model.route.feature == "visitor" && row.peer > 0) {
        TextButton(onClick = { visitorAction(model, row, app) }, modifier = Modifier.heightIn(min = 48.dp), enabled = false) {
          Text(wt(zh, "消息即将上线", "Messages coming soon"))
        }
      }
      // Only unread notifications offer this button, and marking read runs at once without a
      // confirmation prompt.
      if (model.route.feature == "notifications" && row.status == "unread") TextButton(onClick = { markReadAction(model, app, row) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !model.busy && !model.needsRefresh) {
        Text(wt(zh, "标记已读", "Mark read"))
      }
    }
    // The divider sits outside the column, so each item ends with it whichever blocks were shown.
    HorizontalDivider(color = Tokens.divider)
  }
}

/** The row's main step: a conversation of the inbox opens its chat, any other member row that member's page. */
private fun primaryAction(model: MemberWorkspaceModel, row: MemberRow, app: AppModel) =
  model.open(MemberRoute(if (model.route.feature == "message") "chat" else "person", row.id, row.name), app)

/** Asks with the button's [label] and the member's name, then runs the hub action [key] for the row. */
private fun confirmAction(label: String, model: MemberWorkspaceModel, app: AppModel, key: String, row: MemberRow, confirmText: MutableState<String>, confirm: MutableState<() -> Unit>) =
  ask(confirmText, confirm, "$label: ${row.name.ifBlank { row.username }}") { model.action(app, key, row) }

/**
 * Passes the whole row, leaving the workspace model to resolve its destination.
 */
private fun openNotice(model: MemberWorkspaceModel, app: AppModel, row: MemberRow) = model.openNotice(app, row)

/** A news draft opens in the news form, which reads the draft named by the route's peer. */
private fun newsDraftAction(model: MemberWorkspaceModel, row: MemberRow, app: AppModel) = model.open(MemberRoute("news", row.id, row.name), app)

/** A discussion draft opens in the forum editor. */
private fun discussionAction(me: MemberModel, row: MemberRow, app: AppModel) = me.composeDiscussion(row.id, app.account.id, app.sessionVersion)

/**
 * The prompt uses row.name with no username fallback, unlike confirmAction, and confirming runs
 * the "draft_delete" action on the row.
 */
private fun deleteDraftAction(zh: Boolean, model: MemberWorkspaceModel, app: AppModel, row: MemberRow, confirmText: MutableState<String>, confirm: MutableState<() -> Unit>) =
  ask(confirmText, confirm, wt(zh, "删除草稿“${row.name}”？", "Delete the draft \"${row.name}\"?")) { model.action(app, "draft_delete", row) }

/**
 * Hands over the whole row rather than just its url.
 */
private fun openUrlAction(model: MemberWorkspaceModel, row: MemberRow) = model.openContent(row)

/**
 * Opens a chat keyed by the row's peer id, not by the row's own id.
 */
private fun visitorAction(model: MemberWorkspaceModel, row: MemberRow, app: AppModel) = model.open(MemberRoute("chat", row.peer, row.name), app)

/**
 * Called directly by the Mark read button, with no ask step in between.
 */
private fun markReadAction(model: MemberWorkspaceModel, app: AppModel, row: MemberRow) = model.action(app, "notification_read", row)
