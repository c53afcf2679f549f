/*
 * Renders one favorite as a full-width white button row, taking its path and title by index from a
 * list of pairs. A click tries to resolve that pair into a route: a found route goes into the
 * shared content state, and anything else sets the shared navigation error flag. The caller that
 * owns both states reacts to them.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes

class FavoriteRouteItem(
    private val items: List<Pair<String, String>>,
    private val navigationError: MutableState<Boolean>,
    private val content: MutableState<MemberContentRoute?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (path, title) = items[index]
        TextButton({
            // A favorite that cannot be resolved to a route flags a navigation error
            val route = runCatching { MemberContentRoutes.resolve(path, title) }.getOrNull()
            if (route == null) {
                navigationError.value = true
            } else {
                content.value = route
            }
        }, Modifier.fillMaxWidth().background(Color.White).heightIn(min = 56.dp)) {
            Text(title, style = Tokens.body, modifier = Modifier.fillMaxWidth())
        }
    }
}
