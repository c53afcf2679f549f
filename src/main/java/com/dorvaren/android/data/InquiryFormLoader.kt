/*
 * Loads the inquiry form state for one target through the client's read.
 */
package com.dorvaren.android.data

internal suspend fun InquiryClient.inquiryForm(target: InquiryTarget): InquiryFormState = read(target)
