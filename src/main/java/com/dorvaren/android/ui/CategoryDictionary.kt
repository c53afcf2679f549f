package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.CommunityContracts

/** Labels and choices of coded values in the UI language; the discussion categories are the community circles. */
internal class CategoryDictionary(private val language: String) {
    class Option(val value: String, val displayName: String)

    /**
     * Only "discussion_category" has values; any other kind yields no options and always the
     * fallback label.
     */
    private fun values(kind: String) = if (kind == "discussion_category") CommunityContracts.categories else emptyList()

    fun options(kind: String) = values(kind).map { Option(it, CommunityContracts.circleName(it, language)) }

    /**
     * A value outside the known categories gets the fallback, not a generated name.
     */
    fun label(kind: String, value: String, fallback: String) = if (value in values(kind)) CommunityContracts.circleName(value, language) else fallback
}

/**
 * Builds a new dictionary on each read, so it always follows the current language.
 */
internal val AppModel.dictionary get() = CategoryDictionary(language)
