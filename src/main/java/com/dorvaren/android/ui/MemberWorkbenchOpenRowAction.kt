/*
 * Handles a tap on a member content row by resolving its link into a content route, or by setting
 * the navigation error flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes
import com.dorvaren.android.data.MemberRow

internal class MemberWorkbenchOpenRowAction(
    private val scope: LazyItemScope,
    private val row: MemberRow,
    private val navigationError: MutableState<Boolean>,
    private val content: MutableState<MemberContentRoute?>,
) : () -> Unit {
    override fun invoke() {
        // A blank name falls back to row.text. A throw from resolve becomes null, so it sets the
        // error flag exactly as a null route does.
        val route = runCatching {
            MemberContentRoutes.resolve(row.url, row.name.ifBlank { row.text })
        }.getOrNull()
        if (route == null) navigationError.value = true
        else content.value = route
    }
}
