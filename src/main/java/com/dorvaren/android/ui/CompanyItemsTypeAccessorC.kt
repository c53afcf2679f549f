/*
 * Turns a row index into a content type by applying contentType to items[index].
 */
package com.dorvaren.android.ui

import kotlin.jvm.internal.Lambda

class CompanyItemsTypeAccessorC(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
