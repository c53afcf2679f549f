/*
 * Pairs an inquiry id with a guest flag and rejects out-of-range ids when constructed.
 */
package com.dorvaren.android.data

data class InquiryKey(val id: Long, val guest: Boolean = false) {
    init {
        // Valid ids run from 1 to 10^18 − 1, so an id of 0 or 10^18 throws
        // IllegalArgumentException.
        require(id in 1 until 1_000_000_000_000_000L)
    }
}
