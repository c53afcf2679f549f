/*
 * Renders a product page's action bar: a Contact button that records an analytics event and runs
 * the given callback, plus an Inquiry button when the product link yields an inquiry target. The
 * target and the dialog's open flag are both remembered per product URL, so a new URL recomputes
 * one and resets the other.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.R
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.BusinessDetail
import com.dorvaren.android.data.InquiryContracts

@Composable
fun ProductActions(
    app: AppModel,
    data: BusinessDetail,
    contact: () -> Unit
) {
    // Only the exact value "zh" picks Chinese labels; any other language gets English.
    val zh = app.language == "zh"
    // An empty productUrl falls back to requestedUrl.
    val productUrl = data.productUrl.ifEmpty { data.requestedUrl }
    // Any exception from parsing becomes null, which hides the Inquiry button instead of failing
    // composition.
    val target = remember(productUrl) { runCatching { InquiryContracts.productTarget(productUrl) }.getOrNull() }
    val inquire = remember(productUrl) { mutableStateOf(false) }
    Surface(tonalElevation = 2.dp, shadowElevation = 3.dp) {
        val tools = @Composable {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                ReaderTool(if (zh) "联系" else "Contact", R.drawable.member_message, "product_contact", onClick = {
                    AnalyticsEvents.record("contact_open")
                    contact()
                })
                // The inquiry action is only offered when the product URL yields an inquiry target
                target?.let {
                    ReaderTool(if (zh) "询盘" else "Inquiry", R.drawable.reader_comments, "product_inquiry", onClick = { inquire.value = true })
                }
            }
        }
        tools()
    }
    // The null check also lets target be passed as non-null; the dialog's dismiss callback clears
    // the flag.
    if (inquire.value && target != null) {
        InquiryDialog(app, target, data.title) {
            inquire.value = false
        }
    }
}
