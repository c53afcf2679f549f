/*
 * Immutable sign-in state and numeric id, defaulting to signed out and zero.
 */
package com.dorvaren.android.data

data class Account(val signedIn: Boolean = false, val id: Int = 0)
