package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorvaren.android.data.Article
import kotlin.jvm.functions.Function3

/**
 * Lazy list item rendering the article's meta line; the article is fixed at construction.
 */
internal class ArticleMetaItem(
    private val article: Article,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // With no reported change and a skipping composer, the earlier output is kept.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -694476779,
                    changed,
                    -1,
                    "com.dorvaren.android.ui.MemberPublicContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MemberPublicContent.kt:58)"
                )
            }
            // Uses the metadata token style, apart from the reader title and body styles.
            Text(article.meta, style = Tokens.metadata)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
