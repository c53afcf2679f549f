/*
 * Signals a failed inquiry preflight, with an optional status; its message says no write was
 * dispatched.
 */
package com.dorvaren.android.data

class InquiryPreflightFailed(val status: Int? = null) : Exception("Inquiry preflight failed; no new write dispatched")
