/*
 * One editable text run: its index, parent tag name and current text.
 */
package com.dorvaren.android.data

data class RichSegment(val id: Int, val kind: String, val text: String)
