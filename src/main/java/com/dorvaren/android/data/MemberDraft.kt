/*
 * Holds one editable content entry with its version, kind and category.
 */
package com.dorvaren.android.data

data class MemberDraft(val id:Long, val version:Long, val kind:String, val title:String, val body:String, val category:String)
