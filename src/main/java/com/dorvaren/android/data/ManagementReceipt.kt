/*
 * Result of a management write; publication defaults to the string received.
 */
package com.dorvaren.android.data

data class ManagementReceipt(val publication:String="received")
