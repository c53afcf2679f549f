/*
 * Holds one comment: its numeric id plus body, name and time text.
 */
package com.dorvaren.android.data

data class LearningComment(
  val id: Long, val body: String, val name: String, val time: String
)
