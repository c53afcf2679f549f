/*
 * Names an inquiry target by type, id and language and builds its relative query path.
 */
package com.dorvaren.android.data

/**
 * For example, type "post", id 7 and language "en" give "/inquiry/?type=post&id=7&lang=en".
 */
data class InquiryTarget(val type: String, val id: Long, val language: String) { val path: String get() = "/inquiry/?type=$type&id=$id&lang=$language" }
