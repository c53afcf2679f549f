/*
 * Returns null as the content type for any item passed in.
 */
package com.dorvaren.android.ui

internal object NullContentType : Function1<Any?, Void?> {
    override fun invoke(obj: Any?): Void? = null
}
