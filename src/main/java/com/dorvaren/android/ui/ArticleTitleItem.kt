package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.MemberContentRoute
import kotlin.jvm.functions.Function3

/**
 * Lazy list item showing the article title, preferring the loaded article's title and falling back
 * to the route's title while the article is null.
 */
internal class ArticleTitleItem(
    private val route: MemberContentRoute,
    private val articleState: MutableState<Article?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Bits 17 check whether the caller reported no change; only then may a skipping composer
        // reuse the previous output.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1861675068,
                    changed,
                    -1,
                    "com.dorvaren.android.ui.MemberPublicContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MemberPublicContent.kt:55)"
                )
            }
            // Reads articleState, so this item recomposes when the article arrives and the title
            // switches from the route's.
            Text(
                articleState.value?.title ?: route.title,
                Modifier.testTag("article_title"),
                style = ReaderTypography.title
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
