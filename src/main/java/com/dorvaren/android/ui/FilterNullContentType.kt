/*
 * A content-type function that returns null for every item it receives.
 */
package com.dorvaren.android.ui

internal object FilterNullContentType : Function1<Any?, Void?> {
    override fun invoke(obj: Any?): Void? = null
}
