/*
 * Holds one immutable snapshot of an inquiry screen; every field is a val, so changes come through
 * copy.
 */
package com.dorvaren.android

import com.dorvaren.android.data.InquiryFormState
import com.dorvaren.android.data.InquiryInput
import com.dorvaren.android.data.InquiryReceipt

/**
 * Every parameter has a default, so InquiryComposeState() gives a start with no form or receipt
 * and both flags false.
 */
data class InquiryComposeState(
    val input: InquiryInput = InquiryInput(),
    val form: InquiryFormState? = null,
    val frozen: Boolean = false,
    val blocked: Boolean = false,
    val receipt: InquiryReceipt? = null,
    val notice: String = "",
)
