/*
 * Bundles a LearningSocial state with its accompanying csrf string.
 */
package com.dorvaren.android.data

data class LearningSocialEnvelope(val state: LearningSocial, val csrf: String)
