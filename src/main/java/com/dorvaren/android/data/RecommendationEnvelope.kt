/*
 * Holds recommendation preferences together with the csrf value that accompanies them.
 */
package com.dorvaren.android.data

data class RecommendationEnvelope(val prefs: RecommendationPrefs, val csrf: String)
