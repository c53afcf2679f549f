/*
 * Fetches one page of the inquiry inbox, in the requested language, from the mailbox client.
 */
package com.dorvaren.android.data

internal suspend fun InquiryMailboxClient.inquiryInbox(page: Int, lang: String): InquiryInbox =
    inbox(page, lang)
