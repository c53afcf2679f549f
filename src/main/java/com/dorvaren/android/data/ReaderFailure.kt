/*
 * Pairs a numeric status with the message as an `IllegalArgumentException`.
 */
package com.dorvaren.android.data

class ReaderFailure(val status: Int, message: String) : IllegalArgumentException(message)
