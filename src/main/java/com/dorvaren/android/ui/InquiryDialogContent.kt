/*
 * Renders the inquiry dialog body in Compose. It shows either an opened receipt's mailbox or a
 * header with a scrolling list of intro, busy, notice, receipt or form items. Data comes from
 * model.state, and the confirm and receiptOpen holders are passed on to item helpers. The list
 * appears only once the model matches the expected identity and target; until then a spinner fills
 * the space.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.InquiryComposeModel
import com.dorvaren.android.data.InquiryTarget

@Composable
internal fun InquiryDialogContent(
    model: InquiryComposeModel,
    app: AppModel,
    title: String,
    target: InquiryTarget,
    zh: Boolean,
    expected: String,
    close: () -> Unit,
    confirm: MutableState<String>,
    receiptOpen: MutableState<Boolean>
) {
    // An opened receipt replaces the form with its mailbox.
    if (receiptOpen.value && (model.state.receipt?.id ?: 0L) > 0L) {
        // A null receipt counts as id 0, so the form stays visible even when receiptOpen is set;
        // leaving the mailbox only clears receiptOpen.
        InquiryMailboxScreen(app, model.state.receipt!!.id, "receipt-mailbox") { receiptOpen.value = false }
        return
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // System back and the header button get handlers built from the same model, close and
        // confirm.
        BackHandler(onBack = HandleInquiryDialogBackPress(model, close, confirm))
        Row(verticalAlignment = Alignment.Top) {
            TextButton(HandleInquiryDialogBackPress(model, close, confirm), Modifier.heightIn(min = 48.dp)) { InquiryDialogBackText(zh)(this) }
            Text(itext(zh, "询盘留言", "Send inquiry"), Modifier.weight(1f).padding(12.dp), style = Tokens.title)
        }
        // Guards against stale data: content belonging to another identity or target is never
        // shown.
        if (model.identity == expected && model.target == target) {
            val state = model.state
            val form = state.form
            // Every condition must hold; for example, busy=false, frozen=false, blocked=true gives
            // false, so the form items get canSubmit=false.
            val canSubmit = !model.busy && !state.frozen && !state.blocked && state.receipt == null
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item { HandleInquiryIntroItem(title, target, zh) }
                if (model.busy) {
                    item { HandleInquiryBusyItem() }
                }
                if (state.notice.isNotEmpty()) {
                    item { HandleInquiryNoticeItem(state) }
                }
                // A receipt takes precedence over the form; with neither, only the intro, status
                // and trailing items appear.
                if (state.receipt != null) {
                    item { HandleInquiryReceiptItem(zh, state, receiptOpen, model, confirm) }
                } else if (form != null) {
                    if (form.guest) {
                        item { HandleInquiryGuestItem(state, model, canSubmit, zh) }
                    }
                    item { HandleInquiryFormItem(state, model, canSubmit, zh) }
                    item { InquiryDialogConsentRow(state, model, canSubmit, zh, form)(this) }
                    // The extra consent row appears only when the form allows it.
                    if (form.allowsKh) {
                        item { InquiryDialogKhConsentRow(state, model, canSubmit, zh)(this) }
                    }
                    item { InquiryDialogSendButton(model, state, confirm, form, zh)(this) }
                }
                // Added after the receipt or form in every case.
                item { InquiryDialogItem(model, app, zh) }
            }
        } else {
            // The spinner takes the weighted space, so the header and back button stay usable.
            Box(Modifier.weight(1f), Alignment.TopStart) { CircularProgressIndicator() }
        }
    }
}
