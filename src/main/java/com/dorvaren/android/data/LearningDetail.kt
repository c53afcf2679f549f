/*
 * Pairs an item with its blocks and lessons; download defaults to empty.
 */
package com.dorvaren.android.data

data class LearningDetail(
  val item: LearningItem,
  val blocks: List<LearningBlock>,
  val lessons: List<LearningLink>,
  val download: String = ""
)
