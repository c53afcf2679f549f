/*
 * Sends inquiry input to a target through the client's send call.
 */
package com.dorvaren.android.data

internal suspend fun InquiryClient.sendInquiryRequest(
    target: InquiryTarget,
    input: InquiryInput,
    mailbox: InquiryMailboxClient,
): InquiryReceipt = send(target, input)
