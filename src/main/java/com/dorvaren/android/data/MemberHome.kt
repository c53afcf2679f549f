/*
 * Holds one member's name, bio, image strings, three counts and a mine flag.
 */
package com.dorvaren.android.data

data class MemberHome(val id:Long, val name:String, val bio:String, val avatar:String, val cover:String, val following:Long, val followers:Long, val likes:Long, val mine:Boolean)
