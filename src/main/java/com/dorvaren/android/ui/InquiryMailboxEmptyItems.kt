package com.dorvaren.android.ui

// Default content type for the mailbox list items: none for every item.
internal val InquiryMailboxEmptyItems: (Any?) -> Nothing? = { null }
