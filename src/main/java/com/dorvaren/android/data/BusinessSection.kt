/*
 * Groups a titled section's body blocks and fields into one immutable value.
 */
package com.dorvaren.android.data

data class BusinessSection(
    val title: String,
    val blocks: List<BodyBlock>,
    val fields: List<BusinessField>,
) {
}
