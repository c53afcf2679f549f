/*
 * Value type holding a timeout length in seconds.
 */
package com.dorvaren.android.data

data class HubTimeout(val seconds: Long)
