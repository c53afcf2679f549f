/*
 * Immutable value record pairing a submission kind with its editor fields.
 */
package com.dorvaren.android.data

data class SubmissionDraft(
    val kind: String,
    val fields: List<EditorField>,
    val expectedUpdated: String = "",
)
