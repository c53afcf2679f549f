package com.dorvaren.android.data

/**
 * A public buying request or supply offer; company is the publisher's company home, or "" when the
 * page names none.
 */
data class TradeDetail(
    val title: String,
    val meta: String,
    val fields: List<BusinessField>,
    val blocks: List<BodyBlock>,
    val company: String = "",
)
