/*
 * A content block whose kind defaults to "text", with text and url empty by default.
 */
package com.dorvaren.android.data

data class LearningBlock(val kind: String = "text", val text: String = "", val url: String = "")
