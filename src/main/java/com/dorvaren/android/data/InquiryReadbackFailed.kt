/*
 * Signals a failed inquiry readback, with an optional status; its message says to refresh the
 * record rather than resubmit.
 */
package com.dorvaren.android.data

class InquiryReadbackFailed(val status: Int? = null) : Exception("Inquiry receipt confirmed; refresh the record without resubmitting")
