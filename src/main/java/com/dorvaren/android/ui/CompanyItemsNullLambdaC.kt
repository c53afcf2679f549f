package com.dorvaren.android.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null.
object CompanyItemsNullLambdaC : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
