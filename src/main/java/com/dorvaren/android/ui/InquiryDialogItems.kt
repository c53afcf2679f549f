/*
 * Supplies the lazy-list items of the inquiry dialog, each drawn from an InquiryComposeState and
 * acting on an InquiryComposeModel. Text edits never change the state directly: every keystroke
 * passes a copy of state.input, with one field replaced, to model.input. Steps that discard or
 * abandon work do not act either; they write "cancel" or "new" into the shared confirm state, and
 * the caller turns that into a confirmation. canSubmit is computed by the caller and locks all
 * input fields together.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.InquiryComposeModel
import com.dorvaren.android.InquiryComposeState
import com.dorvaren.android.data.InquiryTarget

/**
 * Back and the top button: while a request runs they ask to cancel it, otherwise they close.
 */
internal fun HandleInquiryDialogBackPress(model: InquiryComposeModel, close: () -> Unit, confirm: MutableState<String>): () -> Unit =
    { if (model.busy) confirm.value = "cancel" else close() }

/**
 * Intro item that shows the target title and notes that the inquiry goes to the publishing
 * company.
 */
@Composable
internal fun LazyItemScope.HandleInquiryIntroItem(title: String, target: InquiryTarget, zh: Boolean) {
    Column {
        Text(itext(zh, "目标：$title", "Target: $title"), style = Tokens.body)
        // The raw target.type is appended in parentheses in both languages.
        Text(itext(zh, "询盘将发送给发布方企业。", "The inquiry goes to the publishing company.") + " (${target.type})", style = Tokens.hint)
    }
}

/**
 * An indeterminate bar that spans the item's width while a request runs.
 */
@Composable
internal fun LazyItemScope.HandleInquiryBusyItem() = LinearProgressIndicator(Modifier.fillMaxWidth())

/**
 * The notice text is shown as given, under a tag that tests look up.
 */
@Composable
internal fun LazyItemScope.HandleInquiryNoticeItem(state: InquiryComposeState) =
    Text(state.notice, Modifier.testTag("inquiry_notice"), style = Tokens.hint)

/**
 * Draws nothing unless the state holds a receipt.
 */
@Composable
internal fun LazyItemScope.HandleInquiryReceiptItem(
    zh: Boolean,
    state: InquiryComposeState,
    receiptOpen: MutableState<Boolean>,
    model: InquiryComposeModel,
    confirm: MutableState<String>,
) {
    val receipt = state.receipt ?: return
    Column {
        // The "#id" suffix appears only for a positive id; with id 0 the heading reads without a
        // number.
        Text(itext(zh, "询盘已提交", "Your inquiry has been submitted") + if (receipt.id > 0) " #${receipt.id}" else "", Modifier.testTag("inquiry_receipt"), style = Tokens.title)
        // Only a member's receipt names a record in the mailbox.
        if (!receipt.guest && receipt.id > 0) OutlinedButton({ receiptOpen.value = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("inquiry_mailbox")) {
            Text(itext(zh, "查看询盘会话", "Open the conversation"))
        }
        // Disabled while busy, and it only asks for confirmation through confirm = "new".
        OutlinedButton({ confirm.value = "new" }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("inquiry_new"), enabled = !model.busy) {
            Text(itext(zh, "另写一条", "Write another inquiry"))
        }
    }
}

@Composable
internal fun LazyItemScope.HandleInquiryGuestItem(state: InquiryComposeState, model: InquiryComposeModel, canSubmit: Boolean, zh: Boolean) {
    Column {
        // Guest contact fields; each change copies the whole input with the new name or email.
        OutlinedTextField(state.input.name, { model.input(state.input.copy(name = it)) }, Modifier.fillMaxWidth().testTag("inquiry_name"),
            enabled = canSubmit, singleLine = true, label = { Text(itext(zh, "联系人", "Contact name")) })
        OutlinedTextField(state.input.email, { model.input(state.input.copy(email = it)) }, Modifier.fillMaxWidth().testTag("inquiry_email"),
            enabled = canSubmit, singleLine = true, label = { Text(itext(zh, "邮箱", "Email")) })
    }
}

@Composable
internal fun LazyItemScope.HandleInquiryFormItem(state: InquiryComposeState, model: InquiryComposeModel, canSubmit: Boolean, zh: Boolean) {
    Column {
        // The body field starts five lines tall and grows with its content.
        OutlinedTextField(state.input.body, { model.input(state.input.copy(body = it)) }, Modifier.fillMaxWidth().testTag("inquiry_body"),
            enabled = canSubmit, minLines = 5, label = { Text(itext(zh, "询盘内容（20-10000字）", "Inquiry (20-10000 characters)")) })
        // The count trims the body and counts code points, not chars. For example, "  hi 😀 "
        // counts as 4: 'h', 'i', the space and the emoji, which is one code point but two UTF-16
        // chars.
        Text("${state.input.body.trim().let { it.codePointCount(0, it.length) }} / 10000", style = Tokens.hint)
    }
}
