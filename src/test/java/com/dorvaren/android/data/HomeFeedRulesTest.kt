package com.dorvaren.android.data

import com.dorvaren.android.support.PortalRule
import com.dorvaren.stub.HomeArea
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The rules the home feed and article jobs rest on, through HubClient against the stand-in. */
class HomeFeedRulesTest {
    @get:Rule val portal = PortalRule()

    private val vault = MemoryVault()
    private val hub = HubClient(vault, PublicArticleCache(Files.createTempDirectory("articles").toFile()))
    private val home get() = portal.portal.area<HomeArea>()

    @Test
    fun feedPagesFollowTheCursorToTheEndAndAStaleCursorIsRefused() = runBlocking {
        // True starts a fresh list from the first page; later pages pass false and are appended.
        var state = FeedState().accept(hub.feed("news", "zh"), true)
        while (state.hasMore) state = state.accept(hub.feed("news", "zh", state.cursor), false)
        assertEquals(listOf("news:101", "news:102", "news:103", "news:104", "news:105", "news:106", "news:502"), state.items.map { it.key })
        // Seven items came from two pages.
        assertEquals(2, state.loadedPages)
        // A page that claims more but repeats the cursor asks for a refresh instead of looping.
        val first = FeedState().accept(hub.feed("news", "zh"), true)
        assertTrue(runCatching { first.accept(FeedPage(emptyList(), first.cursor, true), false) }.isFailure)
        // Rechecking after a resume reloads as many pages as were shown.
        assertEquals(state.items, recheckFeed(state) { hub.feed("news", "zh", it, true) }.items)
    }

    @Test
    fun feedTitlesInTheWrongLanguageAreHidden() = runBlocking {
        // Collects every page of a channel by following cursors. The inner runBlocking is needed
        // because generateSequence's lambda cannot suspend.
        fun keys(language: String) = runBlocking {
            generateSequence(hub.feed("latest", language)) { page -> page.takeIf { it.hasMore }?.let { runBlocking { hub.feed("latest", language, it.cursor) } } }
                .flatMap { it.items }.toList()
        }
        val zh = keys("zh")
        val en = keys("en")
        // Both untagged stories are sent in both languages; only the Chinese-titled one shows, and only in zh.
        assertTrue("news:502" in zh.map { it.key } && "news:501" !in zh.map { it.key })
        assertTrue(en.none { it.key == "news:501" || it.key == "news:502" })
        // 0x3400..0x9fff spans the CJK Extension A and Unified Ideographs blocks. Every zh title
        // holds at least one such character, and no en title holds any.
        assertTrue(zh.all { item -> item.title.any { it.code in 0x3400..0x9fff } })
        assertTrue(en.isNotEmpty() && en.none { item -> item.title.any { it.code in 0x3400..0x9fff } })
    }

    @Test
    fun theRecommendChannelLeavesOutNewsAlreadyRead() = runBlocking {
        val stored = mutableMapOf<String, String>()
        // History is persisted only through these two lambdas, here backed by a map.
        val history = NewsReadHistory({ stored[it] }, { key, value -> stored[key] = value })
        val firstPage = hub.feed("recommend", "zh").items
        // opened is true the first time a URL is recorded for account 0, and false on a repeat.
        firstPage.forEach { assertTrue(history.opened(0, it.url)) }
        assertFalse(history.opened(0, firstPage.first().url))
        // The whole first page is read, so the next one is loaded in its place.
        val state = fillUnreadNews(FeedState(), true, { history.snapshot(0) }) { hub.feed("recommend", "zh", it) }
        // Only the second page's three items remain, because every first-page item was already
        // read.
        assertEquals(listOf("news:105", "news:106", "news:502"), state.items.map { it.key })
        assertEquals(2, state.loadedPages)
        // History is kept per account, so reads as account 0 leave 1001 with none.
        assertEquals(emptySet<Long>(), history.snapshot(1001))
    }

    @Test
    fun feedItemsOpenOnlyAsCanonicalContentOfTheirOwnKind() = runBlocking {
        val items = hub.feed("latest", "zh").items + hub.feed("health", "zh").items
        val article = items.first { it.key == "news:101" }
        // The canonical form is an article route on the origin under /zh/articles/<id>/, keeping
        // the feed title.
        assertEquals(MemberContentRoute("article", "$ORIGIN/zh/articles/101/", article.title), PublicNavigation.resolve(article))
        // A health item also opens as an article.
        assertEquals("article", PublicNavigation.resolve(items.first { it.key == "health:401" }).kind)
        // Another host, another id or another kind than the key's is refused.
        listOf(
            article.copy(url = "https://pricedesk.example/zh/articles/101/"),
            article.copy(key = "news:102"),
            article.copy(key = "rfq:101"),
            article.copy(url = "$ORIGIN/zh/articles/101/?x=1"),
        ).forEach { assertTrue(it.toString(), runCatching { PublicNavigation.resolve(it) }.isFailure) }
    }

    @Test
    fun likesAndCommentsOnAnArticleAreReadBack() = runBlocking {
        val url = "$ORIGIN/zh/articles/301/"
        // A guest may like, and the feed's like counts show the same like.
        hub.articleAction(url, "like", "", 0, 0)
        assertTrue(hub.articleSocial(url, 0).liked)
        assertEquals(FeedLike("knowledge:301", true, true, 1), hub.feedLikes(listOf("knowledge:301"), 0).single())
        // A guest's comment is refused before anything is sent.
        assertEquals(401, (runCatching { hub.articleAction(url, "comment", "游客评论内容", 0, 0) }.exceptionOrNull() as HubHttpException).status)
        // The refused guest comment stored nothing.
        assertTrue(home.comments.isEmpty())
        hub.signIn("liwei", "green-pasture-2024")
        assertEquals("published", hub.articleAction(url, "comment", "很有用的文章", 0, 1001).publication)
        val parent = hub.articleSocial(url, 1001).comments.single()
        hub.articleAction(url, "comment", "补充一点经验", parent.id, 1001)
        val comments = hub.articleSocial(url, 1001).comments
        // A reply to the top comment is at depth 2.
        assertEquals(listOf("很有用的文章" to 1, "补充一点经验" to 2), comments.map { it.body to it.depth })
        assertEquals(listOf("李伟", "李伟"), home.comments.map { it.author })
        // A signed-in like counts once more, under the member.
        hub.feedLike("knowledge:301", 1001)
        // Member likes are keyed "m" plus the id. The guest's earlier like is also in the set, so
        // only m-keys are compared.
        assertEquals(setOf("m1001"), home.likes.getValue("knowledge:301").filter { it.startsWith("m") }.toSet())
    }
}
