/*
 * Raised when a pending inquiry submission's session binding no longer matches.
 */
package com.dorvaren.android.data

class InquiryBindingChanged : Exception("Inquiry session changed; pending submission cannot be replayed")
