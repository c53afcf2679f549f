/*
 * Returns a lambda that, when run, selects this circle's key under "recommend".
 */
package com.dorvaren.android.ui

import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityCircle

internal fun CommunityCircleClickAction(model: CommunityModel, circle: CommunityCircle) = {
    model.select("recommend", circle.key)
}
