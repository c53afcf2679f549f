package com.dorvaren.android.data

/** The member's qualification as the verify tab shows and edits it; status is "", pending, approved or rejected. */
data class MemberVerification(
    val title: String = "",
    val issuer: String = "",
    val country: String = "CN",
    val url: String = "",
    val status: String = "",
    val time: String = "",
)
