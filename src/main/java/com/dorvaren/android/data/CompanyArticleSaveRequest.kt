/*
 * Forwards a company article save, with its files, language and progress callback, unchanged to
 * articleSave.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.companyArticleSaveRequest(
    draft: CompanyArticleForm,
    lang: String,
    files: List<ManagedArticleFile>,
    progress: (Int) -> Unit,
): ManagementReceipt = articleSave(draft, lang, files, progress)
