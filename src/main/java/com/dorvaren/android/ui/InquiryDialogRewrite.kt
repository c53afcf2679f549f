/*
 * Lays out a full-width inquiry dialog driven by an InquiryComposeModel. It holds a title and
 * close button, any error, and, once a draft exists, the message field and an AI polish step with
 * a candidate to use or drop. Attachment and fallback-sender fields, a confirmation checkbox and
 * the send button follow. A spinner row stands in for the form until the draft arrives. Sends and
 * the cancel and new-inquiry choices go through two alert dialogs, so those buttons never act on
 * the model on the first tap, and leaving composition disposes the model.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvaren.android.AppModel
import com.dorvaren.android.InquiryComposeModel
import com.dorvaren.android.SendOutcome
import com.dorvaren.android.data.InquiryTarget

// The dialog body of another version's InquiryDialog, on an InquiryComposeModel with an AI rewrite,
// attachments, a fallback sender, `recover` and SendOutcome that this app does not have. The
// InquiryDialog in InquiryScreens.kt (the same opening effects, on InquiryDialogSurface) holds the
// job; these lines are kept here, out of the build.
@Composable fun InquiryDialogRewrite(app: AppModel, vm: InquiryComposeModel, target: InquiryTarget, account: String, title: String, zh: Boolean, close: () -> Unit) {
    // Disposes the model when the dialog leaves composition, whether it was closed or cancelled.
    DisposableEffect(Unit) { onDispose { vm.dispose() } }
    // destructive names a pending choice ("" means none), and confirm opens the send alert. Both
    // are reset when the target or the account changes.
    var destructive by remember(target, account) { mutableStateOf("") }; var confirm by remember(target, account) { mutableStateOf(false) }
    // Dismissing while a request runs asks to cancel instead of closing. usePlatformDefaultWidth =
    // false lets the surface's own 94% width apply.
    Dialog(onDismissRequest = { if (vm.busy) destructive = "cancel" else close() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // The height cap is 78% of the screen height; on a screen 800 dp tall that gives 624 dp.
        val scroll = rememberScrollState(); val dialogHeight = LocalConfiguration.current.screenHeightDp.dp * 0.78f
        Surface(modifier = Modifier.fillMaxWidth(0.94f).heightIn(min = 420.dp, max = dialogHeight), shape = RoundedCornerShape(24.dp), color = Tokens.panel, tonalElevation = 8.dp) {
            // The column carries the same cap and scrolls, so a long form stays inside the
            // surface.
            Column(modifier = Modifier.padding(18.dp).heightIn(max = dialogHeight).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The Close button follows the same rule as dismissing: it closes directly only
                // when the model is not busy.
                Row(verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text(itext(zh, "询盘发送", "Send inquiry"), style = Tokens.title); Text(itext(zh, "目标：$title", "Target: $title"), style = Tokens.hint) }; TextButton({ if (vm.busy) destructive = "cancel" else close() }) { Text(itext(zh, "关闭", "Close")) } }
                vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // With no draft the whole form is replaced by the "Opening session" row at the
                // elvis branch below.
                vm.draft?.let { draft ->
                    Text("${itext(zh, "发件人", "From")}: ${InquiryComposeModel.safe(app.account.profileFull(zh).email)}"); Text(itext(zh, "企业来源已绑定，正文不会自动交给 AI。", "Company source is bound. The original content is not silently passed to AI."), style = Tokens.hint)
                    // Any edit also clears vm.rewritten, so a candidate made from older text is
                    // not kept. A contentLimit of 1 turns the field into a single line, and the
                    // counter shows vm.content.length against that limit.
                    OutlinedTextField(vm.content, { vm.content = it; vm.rewritten = null }, label = { Text(itext(zh, "需要对方星长催办的具体问题", "The specific matter you want the company to handle")) }, singleLine = draft.contentLimit == 1, minLines = if (draft.contentLimit == 1) 1 else 5, modifier = Modifier.fillMaxWidth()); Text("${vm.content.length} / ${draft.contentLimit}", style = Tokens.hint)
                    // Whether polishing is allowed is left entirely to vm.canRewrite.
                    Button({ vm.rewrite(app) }, enabled = vm.canRewrite, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(itext(zh, "由 AI 润色", "Polish with AI")) }
                    val candidate = vm.rewritten
                    // The candidate block appears only while the model holds a rewrite; using it
                    // or pressing Cancel ends it.
                    if (candidate != null) {
                        Text(itext(zh, "以下为 AI 返回的独立候选正文，不是原文自动改写。发送 URL 和 hash 会由服务端重新计算。", "This is an independent candidate from AI, not an automatic rewrite. The server recomputes the URL and hash."))
                        Surface(shape = RoundedCornerShape(16.dp), color = Tokens.soft, modifier = Modifier.fillMaxWidth()) { Text(candidate, style = Tokens.body.copy(fontSize = 11.sp), modifier = Modifier.padding(12.dp)) }
                        // useRewrite is called on the model, and Cancel only drops the candidate,
                        // leaving the typed content as it was.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button({ vm.useRewrite() }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(itext(zh, "使用修改版本", "Use version")) }; OutlinedButton({ vm.rewritten = null }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(itext(zh, "取消", "Cancel")) } }
                    }
                    OutlinedTextField(vm.attachments, { vm.attachments = it }, label = { Text(itext(zh, "公开附件逐行填写，例如 mini-docs://manual.pdf 或 https://标题|https://src", "Public attachments, one per line, such as mini-docs://manual.pdf or https://title|https://src")) }, minLines = 2, modifier = Modifier.fillMaxWidth().testTag("inquiry-attachments"))
                    Text(itext(zh, "备用发件邮箱（可留空，不在列表会失败）", "Fallback sender mailbox (optional, allowlist checked)"))
                    OutlinedTextField(vm.fromEmail, { vm.fromEmail = it }, label = { Text(itext(zh, "发件邮箱", "Sender mailbox")) }, singleLine = true, modifier = Modifier.fillMaxWidth()); Text(itext(zh, "优先使用机器人自己的线索邮箱；找不到回复时可从这里选择备用身份。", "The guest bot's own lead mailbox is preferred; an allowlisted fallback may be chosen when needed."), style = Tokens.hint)
                    Text(itext(zh, "勾选以上内容即可发送。", "Sending is allowed once the statement above is checked."), style = Tokens.hint)
                    // The checkbox writes straight to vm.confirmed, which the send button's
                    // enabled state may depend on through canSend.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { Checkbox(vm.confirmed, { vm.confirmed = it }); Text(itext(zh, "我确认此内容要提交给企业方", "I confirm this content will be submitted to the company")) }
                    // The button opens the send alert and does not send by itself. While busy it
                    // shows a small white spinner in place of its label.
                    Button({ confirm = true }, enabled = vm.canSend(app), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), colors = ButtonDefaults.buttonColors(containerColor = Tokens.accent)) { if (vm.busy) CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp, color = Color.White) else Text(itext(zh, "确认发送原始正文", "Send original content")) }
                    // After an uncertain outcome the user can ask the model to recover or start
                    // over; starting over still passes through the destructive alert.
                    if (vm.outcome == SendOutcome.Uncertain) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton({ vm.recover(app) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(itext(zh, "刷新核对", "Refresh and verify")) }; OutlinedButton({ destructive = "new" }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(itext(zh, "另写一条", "Different message")) } }
                    // A succeeded outcome only shows a note; the form stays in place.
                    if (vm.outcome == SendOutcome.Succeeded) Text(itext(zh, "已收到后端确认；回信核对稍后再手动刷新。", "Accepted by the backend; check for replies later."), color = Tokens.accent)
                } ?: Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { CircularProgressIndicator(); Text(itext(zh, "正在打开会话…", "Opening session…")) }
            }
        }
        // Shown inside the Dialog so it layers above the form. It clears its flag before calling
        // vm.send, so a second tap cannot reopen the same send.
        if (confirm) AlertDialog(onDismissRequest = { confirm = false }, confirmButton = { TextButton({ confirm = false; vm.send(app) }) { Text(itext(zh, "确认发送", "Confirm send")) } }, dismissButton = { TextButton({ confirm = false }) { Text(itext(zh, "返回", "Back")) } }, text = { Text(itext(zh, "确认将当前原内容提供给企业方？系统不会替您勾选回调邮箱。", "Confirm to provide this original content to the company? No email callback is selected for you.")) })
    }
    // The action is copied and cleared before anything runs. "cancel" cancels the request and
    // closes, "new" starts a new inquiry, and any other value sends. The message text is chosen by
    // the same value.
    if (destructive.isNotEmpty()) AlertDialog(onDismissRequest = { destructive = "" }, confirmButton = { TextButton({ val action = destructive; destructive = ""; if (action == "cancel") { vm.cancel(); close() } else if (action == "new") vm.newInquiry(app) else vm.send(app) }) { Text(itext(zh, "确认", "Confirm")) } }, dismissButton = { TextButton({ destructive = "" }) { Text(itext(zh, "取消", "Cancel")) } }, text = { Text(if (destructive == "cancel") itext(zh, "取消等待？服务端可能已经处理，之后请刷新核对。", "Cancel waiting? The server may already have processed this action. Refresh to verify.") else if (destructive == "new") itext(zh, "确认开始另一条新询盘？", "Start a different inquiry?") else itext(zh, "确认将当前原内容提供给企业？这可能触发真实邮件或 AI 回复。", "Send this original content to the company? This may trigger real email or an AI response.")) })
}

/**
 * Returns the Chinese string when zh is true and the English one otherwise.
 */
private fun itext(zh: Boolean, a: String, b: String) = if (zh) a else b

