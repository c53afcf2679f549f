/*
 * Article reading screen: shows AppModel.articleItem with a back button, a lazy body filled from
 * AppModel.article once readArticle has loaded it, and a bottom bar. While the body is missing,
 * the list shows either a loading row or, after an error, a retry row. The bar stays hidden until
 * the article arrives.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel

/**
 * The scaffold's reading branch: AppModel.articleItem with its body, from readArticle.
 */
@Composable
fun Reader(model: AppModel) {
    // With no item selected nothing is drawn, and no effect or back handler is registered.
    val item = model.articleItem ?: return
    val zh = model.language == "zh"
    val article = model.article
    // Keyed on the item, so opening a different article loads it, while recompositions of the same
    // one do not.
    LaunchedEffect(item) { model.readArticle() }
    BackHandler(onBack = model::closeArticle)
    Column(Modifier.fillMaxSize()) {
        TextButton(model::closeArticle, Modifier.padding(horizontal = 12.dp).heightIn(min = 48.dp).testTag("reader_back")) {
            Text(if (zh) "返回" else "Back")
        }
        HorizontalDivider(color = Tokens.divider, thickness = 0.5.dp)
        LazyColumn(
            Modifier.weight(1f).testTag("article_body"),
            contentPadding = PaddingValues(horizontal = ReaderTypography.inset, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(ReaderTypography.paragraphGap)
        ) {
            item { ReaderTitleText(article, model)(this) }
            item { ReaderMetaText(article, model)(this) }
            // An error takes precedence over loading: the retry row replaces the spinner even
            // though article is still null.
            if (model.articleError.isNotEmpty()) item { ReaderRetryButton(model, zh)(this) }
            else if (article == null) item { ContentLoading(zh) }
            // Each body block is its own lazy item, so a long article is composed only as it
            // scrolls into view.
            article?.let { items(it.blocks.size) { index -> ReaderItemsLambda(it.blocks).invoke(this, index) } }
        }
        HorizontalDivider(color = Tokens.divider, thickness = 0.5.dp)
        // The loaded article's title is used when present, and the feed item's title before that.
        ReaderBar(model, item.url, article?.title ?: item.title, article != null)
    }
}

/**
 * The bar under an article: its likes, comments and report, then share and save, once it has loaded.
 */
@Composable
internal fun ReaderBar(app: AppModel, url: String, title: String, loaded: Boolean) {
    if (!loaded) return
    Column(Modifier.fillMaxWidth()) {
        ArticleInteractions(app, url)
        ReaderActions(app, url, title)
    }
}
