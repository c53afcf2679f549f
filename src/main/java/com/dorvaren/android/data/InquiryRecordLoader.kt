/*
 * Fetches one inquiry record's detail, in the requested language, from the mailbox client.
 */
package com.dorvaren.android.data

internal suspend fun InquiryMailboxClient.inquiryRecord(key: InquiryKey, lang: String): InquiryRecord =
    detail(key, lang)
