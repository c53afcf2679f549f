/*
 * Exposes the ManagementClient company lookup under a draft-specific name, passing the section
 * through unchanged.
 */
package com.dorvaren.android.data

internal suspend fun ManagementClient.companyDraft(section: String): CompanyDraft = company(section)
