/*
 * Result of an inquiry submission: a guest flag and an id that defaults to zero.
 */
package com.dorvaren.android.data

data class InquiryReceipt(val guest: Boolean, val id: Long = 0)
