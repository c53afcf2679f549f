/*
 * Pairs a member page with the csrf token returned alongside it.
 */
package com.dorvaren.android.data

data class MemberEnvelope(val page: MemberPage, val csrf: String)
