/*
 * Wraps the inquiry dialog content in a full-screen Material surface and passes every constructor
 * value unchanged to InquiryDialogContent. The receipt flag and the confirm text arrive as shared
 * MutableState objects. Any change the content writes to them is therefore seen by whoever created
 * those states. The close callback is only handed on, so the content decides when it runs.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.dorvaren.android.AppModel
import com.dorvaren.android.InquiryComposeModel
import com.dorvaren.android.data.InquiryTarget

internal class InquiryDialogSurface(
    private val model: InquiryComposeModel,
    private val app: AppModel,
    private val receiptOpen: MutableState<Boolean>,
    private val confirm: MutableState<String>,
    private val close: () -> Unit,
    private val expected: String,
    private val target: InquiryTarget,
    private val title: String,
    private val zh: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The modifiers fill the whole area and then pad for the system bars and the IME, which
        // keeps the content clear of the status bar, the navigation bar and the on-screen
        // keyboard.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding(),
        ) {
            InquiryDialogContent(
                model = model,
                app = app,
                receiptOpen = receiptOpen,
                confirm = confirm,
                close = close,
                expected = expected,
                target = target,
                title = title,
                zh = zh,
            )
        }
    }
}
