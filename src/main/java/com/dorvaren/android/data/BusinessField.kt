package com.dorvaren.android.data

/**
 * One labelled value of a product, company contact or trade page.
 */
data class BusinessField(val name: String, val value: String)
