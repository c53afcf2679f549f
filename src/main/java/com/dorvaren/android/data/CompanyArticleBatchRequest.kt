/*
 * Passes a page draft, filters, chosen action, selected ids and per-id orders unchanged, in order,
 * to articleBatch.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.companyArticleBatchRequest(
    draft: CompanyArticlePage,
    kind: String,
    lang: String,
    query: String,
    status: String,
    action: String,
    selected: Set<Long>,
    orders: Map<Long, Int>
): ManagementReceipt = articleBatch(draft, kind, lang, query, status, action, selected, orders)
