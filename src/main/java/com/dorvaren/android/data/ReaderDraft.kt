/*
 * A comment being written; the default requestKey is a random UUID without dashes, 32 hex
 * characters.
 */
package com.dorvaren.android.data

import java.util.UUID

data class ReaderDraft(val body:String="", val reply:Long=0, val repost:Boolean=false, val images:List<ReaderImage> =emptyList(), val mentions:List<Pair<Long,String>> =emptyList(), val requestKey:String=UUID.randomUUID().toString().replace("-",""), val uncertain:Boolean=false)
