/*
 * Callback that forwards the chosen comment to the community model's thread method.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityComment

internal class CommunityThreadOpen(private val model: CommunityModel) : Function1<CommunityComment, Unit> {
    override fun invoke(p1: CommunityComment) {
        model.thread(p1)
    }
}
