/*
 * Callback that delegates to the model's retryDetail each time it is invoked.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.CommunityModel

internal class CommunityRetryDetailAction(private val onRetryDetail: CommunityModel) : Function0<Unit> {
    override fun invoke() {
        onRetryDetail.retryDetail()
    }
}
