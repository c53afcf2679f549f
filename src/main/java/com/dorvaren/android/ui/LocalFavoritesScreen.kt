/*
 * Shows the device's locally saved favorites as a tappable list and opens a chosen one in place.
 * The `content` state picks the view: null shows the list, and a route shows MemberPublicContent
 * instead. Closing clears the route and re-reads localSaved() so the list reflects changes made
 * while viewing.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes

@Composable
fun LocalFavoritesScreen(app: AppModel, back: () -> Unit) {
    val model: CommunityModel = viewModel(key = "local-favorites")
    // Route of the favorite being viewed; null means the list is shown.
    var content by remember { mutableStateOf<MemberContentRoute?>(null) }
    // Snapshot taken once; it refreshes only in close(), not on its own.
    var rows by remember { mutableStateOf(model.localSaved()) }
    val holder = rememberSaveableStateHolder()
    val zh = app.language == "zh"

    fun close() {
        content = null
        rows = model.localSaved()
    }

    // Registered before the early return below, so back closes open content first and leaves the
    // screen only from the list.
    BackHandler {
        if (content != null) close() else back()
    }

    content?.let {
        MemberPublicContent(it, app, close = ::close)
        return
    }
    // Keeps the list's saveable state, such as scroll position, while content replaces it, so
    // returning lands where the user left.
    holder.SaveableStateProvider("local-favorites") {
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = back, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(if (zh) "返回 · 本机收藏" else "Back · Device favorites")
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp)) {
                // Each row is a (url, title) pair keyed by url, so urls must be unique or the
                // LazyColumn throws.
                items(rows, key = { it.first }) { (url, title) ->
                    TextButton(
                        onClick = { content = MemberContentRoutes.resolve(url, title) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    ) { Text(title, style = Tokens.feedTitle) }
                }
                if (rows.isEmpty()) item { Text(if (zh) "暂无本机收藏" else "No device favorites", style = Tokens.body) }
            }
        }
    }
}
