/*
 * A zero-argument callable that triggers model.search each time it is invoked.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.CommunityModel

internal class SearchAction(
    private val model: CommunityModel,
) {
    operator fun invoke() {
        model.search()
    }
}
