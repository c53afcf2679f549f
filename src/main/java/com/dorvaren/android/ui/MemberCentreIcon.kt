/*
 * Draws the nav_my drawable at 24 dp, larger than the 20 dp count icons. Its description comes
 * from ct, given the zh flag and both language phrases.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dorvaren.android.R

internal class MemberCentreIcon(
    private val zh: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            painter = painterResource(R.drawable.nav_my),
            contentDescription = ct(zh, "会员中心", "Member centre"),
            modifier = Modifier.size(24.dp),
        )
    }
}
