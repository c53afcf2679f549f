/*
 * Orders OkHttp cookies by name alone, so cookies sharing a name compare equal whatever their
 * domain or path.
 */
package com.dorvaren.android.data

import okhttp3.Cookie

internal class CookieNameComparator : Comparator<Cookie> {
    override fun compare(left: Cookie, right: Cookie): Int =
        left.name.compareTo(right.name)
}
