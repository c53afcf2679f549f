/*
 * Draws a full-width outlined button in a lazy list item that calls the inquiry model's load with
 * the app model, labelled through itext from the zh flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.InquiryComposeModel

@Composable
fun LazyItemScope.InquiryDialogItem(
    model: InquiryComposeModel,
    app: AppModel,
    zh: Boolean
) {
    // The button is disabled while model.busy is true, so a tap during a load cannot start another
    // one.
    OutlinedButton(
        onClick = { model.load(app) },
        enabled = !model.busy,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
    ) { Text(itext(zh, "重新核对表单和会话", "Recheck form and session")) }
}
