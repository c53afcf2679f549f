/*
 * Forwards an inquiry action to the mailbox client, where `this.` selects the client's action
 * method rather than the String parameter of the same name.
 */
package com.dorvaren.android.data

internal suspend fun InquiryMailboxClient.inquiryAction(
    key: InquiryKey,
    lang: String,
    action: String,
    value: String,
): InquiryRecord = this.action(key, lang, action, value)
