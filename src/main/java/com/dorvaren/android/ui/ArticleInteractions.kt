/*
 * Renders the like, comment and refresh controls for one article, plus a full-screen discussion
 * dialog, a confirmation dialog and a login dialog. Social state is loaded through
 * app.articleSocial inside a LaunchedEffect keyed on refreshId. Actions go through perform, which
 * calls app.articleAction and then reads the state again, so the UI only shows what the server
 * reports. The busy and stale flags are shared by the load and the actions, and they gate the
 * buttons. ownedNow discards results that arrive after the account or session has changed.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorvaren.android.AppModel
import com.dorvaren.android.R
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.ArticleSocial
import com.dorvaren.android.data.ArticleSocialContract
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.ManagementUnconfirmed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ArticleInteractions(
    app: AppModel,
    url: String,
    modifier: Modifier = Modifier
) {
    // If ArticleSocialContract.canonical throws for this url, nothing is rendered at all, so no
    // load or action ever runs for an address it rejects.
    if (runCatching { ArticleSocialContract.canonical(url) }.isFailure) return
    // All local state is reset when the article, account or session changes.
    key(url, app.account.id, app.sessionVersion) {
        // owner and session are captured once per key scope, and ownedNow compares the live values
        // against them, so work started under one account cannot write into another account's
        // state.
        val owner = app.account.id
        val session = app.sessionVersion
        val zh = app.language == "zh"
        val scope = rememberCoroutineScope()
        // A font scale of 1.3 gives false and 1.5 gives true; large text switches the English
        // label to the shorter "Reply" and gives the editors more minimum lines.
        val largeText = LocalDensity.current.fontScale >= 1.5f
        // social stays null until the first successful read, which keeps like disabled and shows
        // the comment count as "—".
        var social by remember { mutableStateOf<ArticleSocial?>(null) }
        var busy by remember { mutableStateOf(false) }
        var refreshId by remember { mutableIntStateOf(0) }
        var notice by remember { mutableStateOf("") }
        var showComments by remember { mutableStateOf(false) }
        var showLogin by remember { mutableStateOf(false) }
        var comment by remember { mutableStateOf("") }
        var reportReason by remember { mutableStateOf("") }
        // Zero means a top-level comment; any other value is the id of the comment being replied
        // to, and it is sent as the comment argument.
        var replyTo by remember { mutableLongStateOf(0L) }
        var reporting by remember { mutableStateOf(false) }
        var confirm by remember { mutableStateOf<String?>(null) }
        var commentUnknown by remember { mutableStateOf(false) }
        // Set whenever an action's outcome or the following re-read is unconfirmed; it locks like
        // and comment submission until a refresh succeeds.
        var stale by remember { mutableStateOf(false) }
        val listState = rememberLazyListState()
        // Compares the live account and session with the values captured for this key scope; it
        // becomes false once either changes.
        fun ownedNow() = app.account.id == owner && app.sessionVersion == session
        // Shared entry point for like, comment and report, with busy acting as a single-flight
        // lock shared with the refresh effect.
        fun perform(action: String, value: Long = 0L) {
            if (busy) return
            // Like is allowed while signed out; every other action opens the login dialog instead
            // of calling the server.
            if (action != "like" && !app.account.signedIn) {
                showLogin = true
                return
            }
            // busy is set synchronously before launching, so a second tap in the same frame
            // returns at the guard above.
            busy = true
            notice = ""
            scope.launch {
                try {
                    // A report sends reportReason as the body, and other actions send the comment
                    // text. For a comment the comment argument is replyTo, so a reply to id 42
                    // sends 42. Otherwise it is value, which defaults to 0.
                    val result = app.articleAction(
                        url = url,
                        action = action,
                        body = if (action == "report") reportReason else comment,
                        comment = if (action == "comment") replyTo else value,
                        owner = owner
                    )
                    // When the account or session changed while the request was running, the
                    // result is dropped without touching state or recording analytics.
                    if (!ownedNow()) return@launch
                    // The editor and reply target are cleared only after the request returned, so
                    // a failure leaves the user's text in place.
                    if (action == "comment") {
                        comment = ""
                        replyTo = 0
                        // Any publication value other than the three known ones falls to the
                        // generic message, which does not claim the comment is public.
                        notice = when (result.publication) {
                            "published" -> if (zh) "服务端确认评论已公开" else "Server confirms comment publication"
                            "pending" -> if (zh) "评论已收到，等待审核" else "Comment received for review"
                            "verification" -> if (zh) "评论已保存，须完成验证" else "Comment saved; verification required"
                            else -> if (zh) "提交已收到，请核对发布状态" else "Submission received; check publication status"
                        }
                    } else {
                        notice = if (zh) "提交回执已收到，正在核对状态" else "Receipt received; checking current state"
                        if (action == "report") {
                            reportReason = ""
                            reporting = false
                        }
                    }
                    // Marked stale before the re-read, so if that read throws, the like and
                    // comment buttons stay locked.
                    stale = true
                    try {
                        social = app.articleSocial(url, owner)
                        stale = false
                        // Analytics fire only on confirmation from the re-read: a like only if the
                        // new state shows liked, and a comment only if publication was
                        // "published".
                        if (action == "like" && social?.liked == true) {
                            AnalyticsEvents.record("like_confirmed")
                        }
                        if (action == "comment" && result.publication == "published") {
                            AnalyticsEvents.record("comment_confirmed")
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // Appended to the receipt notice already set above, so the user sees both
                        // that the submission was received and that the state could not be read.
                        notice += if (zh) "；状态读取失败，请刷新，勿重复提交" else "; state unavailable. Refresh without resubmitting"
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (ownedNow()) {
                        stale = true
                        // A ManagementUnconfirmed error on a comment sets commentUnknown, which
                        // disables comment submission until the text is edited.
                        if (action == "comment" && error is ManagementUnconfirmed) commentUnknown = true
                        notice =
                            if (error is HubHttpException) {
                                if (zh) "服务端未接受操作（${error.status}），输入已保留" else "Server did not accept the action (${error.status}); input retained"
                            } else {
                                if (zh) "结果未确认，输入已保留，请核对后再处理" else "Outcome unconfirmed; input retained. Verify before continuing"
                            }
                    }
                } finally {
                    // Runs on success, failure and cancellation alike, so the lock is always
                    // released.
                    busy = false
                }
            }
        }
        // Runs once with refreshId 0 on entering composition and again on each increment; a new
        // value cancels any read still in progress.
        LaunchedEffect(refreshId) {
            // Holding busy during the load disables the like, refresh and action buttons until the
            // read settles.
            busy = true
            try {
                val result = app.articleSocial(url, owner)
                // A result read for a previous account or session is discarded and does not clear
                // stale.
                if (ownedNow()) {
                    social = result
                    stale = false
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (ownedNow()) {
                    stale = true
                    notice =
                        if (zh) "互动读取失败，请刷新" else "Interactions unavailable. Refresh to retry"
                }
            } finally {
                busy = false
            }
        }
        Column(modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Like is enabled only when not busy, not stale, social is loaded with available
                // true and not already liked, so there is no unlike path here.
                ReaderTool(
                    if (social?.liked == true) {
                        if (zh) "已赞" else "Liked"
                    } else {
                        if (zh) "点赞" else "Like"
                    },
                    if (social?.liked == true) R.drawable.feed_like_active else R.drawable.feed_like,
                    "reader_like",
                    !busy && !stale && social?.available == true && social?.liked != true,
                    social?.liked == true,
                    onClick = { perform("like") }
                )
                // Taken from the loaded comment list, so three comments give "Comments 3" and an
                // unloaded state gives "Comments —".
                val count = social?.comments?.size?.toString() ?: "—"
                ReaderTool(
                    if (zh) {
                        "评论 $count"
                    } else {
                        "${if (largeText) "Reply" else "Comments"} $count"
                    },
                    R.drawable.reader_comments,
                    "reader_comments",
                    contentDescription = "${if (zh) "评论" else "Comments"} $count",
                    onClick = { showComments = true }
                )
                // Incrementing refreshId restarts the LaunchedEffect, which is the only way to
                // clear stale here apart from a successful action re-read.
                ReaderTool(
                    if (zh) "刷新" else "Refresh",
                    R.drawable.reader_refresh,
                    "reader_refresh",
                    enabled = !busy,
                    contentDescription = if (zh) "刷新互动" else "Refresh interactions",
                    loading = busy,
                    onClick = { refreshId++ }
                )
            }
            if (notice.isNotEmpty()) {
                Text(
                    notice,
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = Tokens.hint
                )
            }
        }
        if (showComments) {
            // The dialog draws edge to edge, so the Surface below applies system bar and IME
            // padding itself to keep the editors above the keyboard.
            Dialog(
                onDismissRequest = { showComments = false },
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
            ) {
                Surface(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            if (zh) "评论" else "Comments",
                            style = MaterialTheme.typography.headlineMedium
                        )
                        // weight(1f) lets the list take the remaining height, so the editors and
                        // buttons below stay on screen as comments grow.
                        LazyColumn(
                            Modifier.weight(1f),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Keying rows by comment id keeps scroll position and row state stable
                            // when the list is reloaded.
                            items(social?.comments.orEmpty(), key = { it.id }) { item ->
                                Column {
                                    // Keeps the first 19 characters of an ISO-style timestamp
                                    // (date and seconds), which drops fractions and offset, and
                                    // swaps the T for a space.
                                    Text(
                                        "${item.author} UTC ${item.date.take(19).replace('T', ' ')}",
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                    Text(item.body, style = MaterialTheme.typography.bodyLarge)
                                    // Choosing Reply only records the target; the next comment
                                    // submission is sent as a reply to that id.
                                    TextButton(
                                        { replyTo = item.id },
                                        modifier = Modifier.semantics {
                                            contentDescription = "REPLY_TO_COMMENT ${item.id}"
                                        }
                                    ) {
                                        Text(
                                            if (zh) "回复" else "Reply",
                                            color = Tokens.primary,
                                            fontFamily = FontFamily.SansSerif
                                        )
                                    }
                                }
                            }
                        }
                        if (replyTo != 0L) Text(
                            "${if (zh) "回复评论" else "Reply to comment"} $replyTo",
                            style = MaterialTheme.typography.labelSmall
                        )
                        TextField(
                            comment,
                            {
                                // Input is capped at 2,000 characters, and any edit clears
                                // commentUnknown, which re-enables submission.
                                comment = it.take(2_000)
                                commentUnknown = false
                            },
                            label = { Text(if (zh) "评论" else "Comment") },
                            isError = commentUnknown,
                            minLines = if (largeText) 5 else 3,
                            supportingText = if (commentUnknown) {
                                { Text(if (zh) "结果未确认，输入已保留" else "Outcome unconfirmed; input retained") }
                            } else {
                                null
                            },
                            modifier = Modifier.fillMaxWidth().semantics {
                                contentDescription = "COMMENT_EDITOR"
                                if (commentUnknown) error(if (zh) "结果未确认，输入已保留" else "Outcome unconfirmed; input retained")
                            }
                        )
                        // Opens the confirmation dialog instead of submitting, and requires
                        // non-blank text after trimming.
                        Button(
                            { confirm = "comment" },
                            enabled = !busy && !stale && !commentUnknown && comment.trim().isNotEmpty(),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(if (zh) "提交评论" else "Submit comment")
                        }
                        TextField(
                            comment,
                            {
                                comment = it
                                commentUnknown = false
                            },
                            label = { Text(if (zh) "留言" else "Comment") },
                            isError = commentUnknown,
                            minLines = if (largeText) 4 else 2,
                            supportingText = if (commentUnknown) {
                                { Text(if (zh) "结果未确认，输入已保留" else "Outcome unconfirmed; input retained") }
                            } else {
                                null
                            },
                            modifier = Modifier.fillMaxWidth().semantics {
                                contentDescription = "COMMENT_EDITOR"
                                if (commentUnknown) error(if (zh) "结果未确认，输入已保留" else "Outcome unconfirmed; input retained")
                            }
                        )
                        // Calls perform directly, with the same busy, stale and commentUnknown
                        // gating as the confirm path.
                        Button(
                            { perform("comment") },
                            enabled = !busy && comment.isNotBlank() && !stale && !commentUnknown,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                if (zh) "提交评论" else "Submit comment",
                                fontFamily = FontFamily.SansSerif
                            )
                        }
                        TextField(
                            reportReason,
                            { reportReason = it },
                            label = { Text(if (zh) "举报原由" else "Report reason") },
                            modifier = Modifier.fillMaxWidth().semantics {
                                contentDescription = "REPORT_REASON"
                            }
                        )
                        // Gated only on busy and a non-blank reason, not on stale, so a report can
                        // be sent while the displayed state is unconfirmed.
                        Button(
                            { confirm = "report" },
                            Modifier.fillMaxWidth(),
                            !busy && reportReason.trim()
                                .isNotEmpty()
                        ) { Text(if (zh) "提交举报" else "Submit feedback") }
                        Text(
                            if (zh) {
                                "提交所得为辅助反馈，非受控举报通道。请勿包含敏感个人信息。"
                            } else {
                                "Submissions are supplementary feedback only, not a controlled report channel. Avoid sensitive personal data."
                            },
                            style = MaterialTheme.typography.bodyMedium
                        )
                        val uncertain = confirm ?: if (reporting) "report" else null
                        if (uncertain != null) Text(
                            if (uncertain == "report") {
                                if (zh) "结果未确认，请核对后再试" else "Outcome unconfirmed; verify before retrying"
                            } else {
                                if (zh) "结果未知，请先核验再重试" else "Outcome unknown; verify before retrying"
                            },
                            color = Tokens.danger,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Row {
                            Button(
                                { reporting = true },
                                enabled = !busy,
                                modifier = Modifier.semantics {
                                    contentDescription = "REPORT_CONTENT"
                                }
                            ) {
                                Text(istrings(zh).reportContent, fontFamily = FontFamily.SansSerif)
                            }
                            Spacer(Modifier.width(8.dp))
                            TextButton(
                                { showComments = false },
                                modifier = Modifier.semantics {
                                    contentDescription = "CLOSE_DISCUSSION"
                                }
                            ) {
                                Text(istrings(zh).closeDiscussion, fontFamily = FontFamily.SansSerif)
                            }
                        }
                    }
                }
            }
        }
        // confirm is cleared before perform runs, so the dialog closes even though perform may
        // return early at its busy or sign-in checks.
        confirm?.let { action ->
            AlertDialog(
                { confirm = null },
                confirmButton = {
                    Button(
                        {
                            confirm = null
                            // Any pending action other than "report" is submitted as "comment".
                            perform(if (action == "report") "report" else "comment")
                        },
                        enabled = !busy,
                        modifier = Modifier.semantics {
                            contentDescription =
                                if (action == "report") "CONFIRM_REPORT" else "CONFIRM_COMMENT"
                        }
                    ) {
                        Text(
                            if (zh) "确认" else "Confirm",
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Center
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        { confirm = null }
                    ) { Text(if (zh) "取消" else "Cancel", fontFamily = FontFamily.SansSerif) }
                },
                text = {
                    Text(
                        if (action == "report") {
                            if (zh) "确认提交举报？" else "Submit this report?"
                        } else {
                            if (zh) "确认提交评论？发布状态由服务端决定。" else "Submit this comment? The server determines publication status."
                        }
                    )
                }
            )
        }
        // The login screen shows in its own full-screen dialog. A sign-in that changes the account
        // id re-keys the block above, which discards all local state.
        if (showLogin) Dialog(
            onDismissRequest = { showLogin = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            Surface(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
                LoginScreen(
                    app = app,
                    onBack = {
                        showLogin = false
                    },
                    onSwitchShell = {}
                )
            }
        }
    }
}

/**
 * Holds the two labels used by the discussion dialog's bottom row.
 */
private class InteractionStrings(val reportContent: String, val closeDiscussion: String)

/**
 * Builds a new instance on each call, choosing the Chinese or English pair from the zh flag.
 */
private fun istrings(zh: Boolean) =
    if (zh) InteractionStrings("举报内容", "关闭讨论") else InteractionStrings("Report content", "Close discussion")
