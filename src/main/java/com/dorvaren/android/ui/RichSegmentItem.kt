/*
 * Renders one segment of a rich document as a full-width editable text field in a lazy list,
 * labelled by the segment's kind. Each change goes through RichSegmentTextChange, which writes the
 * new text into the document under the segment's id and then increments the shared version
 * counter. The field's value comes from segment.text in the list passed in, not from the document.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.data.RichDocument
import com.dorvaren.android.data.RichSegment

class RichSegmentItem(
    private val items: List<RichSegment>,
    private val document: RichDocument,
    private val version: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val segment = items[index]
        // "td" and "th" share one label, and h1 to h6 share another; any unlisted kind, such as
        // "p", gets the generic text label.
        val label = when (segment.kind) {
            "a" -> "链接文字 / Link text"
            "li" -> "列表项 / List item"
            "td","th" -> "表格内容 / Table cell"
            "h1","h2","h3","h4","h5","h6" -> "标题 / Heading"
            else -> "文字 / Text"
        }
        OutlinedTextField(
            value = segment.text,
            onValueChange = RichSegmentTextChange(document, segment, version),
            label = RichSegmentLabel(label),
            modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
            textStyle = Tokens.input
        )
    }
}

/** Writes a segment's new text into the document and bumps version so the list re-reads it. */
internal class RichSegmentTextChange(
    private val document: RichDocument,
    private val segment: RichSegment,
    private val version: MutableIntState
) : (String) -> Unit {
    override fun invoke(text: String) {
        document.edit(segment.id, text)
        version.intValue += 1
    }
}

/**
 * Wraps the label string as the composable slot that the text field's label parameter expects.
 */
internal fun RichSegmentLabel(label: String): @Composable () -> Unit = { Text(label) }
