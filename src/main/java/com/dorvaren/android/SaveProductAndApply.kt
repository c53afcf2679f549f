/*
 * Saves a product with the given action and, when the generation is still current, stores the
 * server result as both product and baseline and clears needsRefresh.
 */
package com.dorvaren.android

import com.dorvaren.android.data.ProductDraft

internal suspend fun MemberWorkspaceModel.saveProductAndApply(
    generation: Int,
    app: AppModel,
    draft: ProductDraft,
    action: String,
) {
    val saved = app.saveMemberProduct(draft, action)
    if (generation != this.generation) return
    product = saved
    productBaseline = saved
    needsRefresh = false
    notice =
        if (app.language == "zh") {
            "\u72b6\u6001\u5df2\u4ece\u670d\u52a1\u7aef\u91cd\u65b0\u8bfb\u53d6"
        } else {
            "Status reloaded from server"
        }
}
