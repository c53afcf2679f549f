/*
 * Holds a member's profile details as one immutable value; every property must be passed except
 * avatar and cover, which have defaults.
 */
package com.dorvaren.android.data

data class MemberProfile(
    val name: String,
    val bio: String,
    val phone: String,
    val whatsapp: String,
    val country: String,
    val address: String,
    val occupation: String,
    val isPublic: Boolean,
    val contactVisibility: String,
    val avatar: String = "",
    val cover: String = "",
)
