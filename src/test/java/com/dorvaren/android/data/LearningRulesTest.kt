/*
 * Checks the learning and tool contracts, LearningClient, LearningCodec and HubClient's learning
 * comments against the portal. The URL rules accept the learning site only over https, without a
 * port, on allowed paths and queries. Pages and details must match the language of their URL and
 * come back equal after a codec round trip. Comments page by cursor, and a guest's action fails
 * before any write. Tool pages must be https URLs on the tool sites.
 */
package com.dorvaren.android.data

import com.dorvaren.android.support.PortalRule
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The rules the learning and tool jobs rest on, through the app's clients against the stand-in. */
class LearningRulesTest {
    @get:Rule val portal = PortalRule()

    private val vault = MemoryVault()
    private val hub = HubClient(vault, PublicArticleCache(Files.createTempDirectory("articles").toFile()))
    private val client = LearningClient()
    /**
     * The course URL serves both as a detail identity and as the key for its comments.
     */
    private val course = "https://academy.example/zh/course/4/"

    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun learningUrlsStayOnTheLearningSiteItsPathsAndQueries() {
        // A relative path resolves to the full https URL on the learning site.
        assertEquals(course, LearningContracts.identity("/zh/course/4/").url)
        // Each is refused: plain http, another host, a port, an encoded dot segment, the auth
        // path, an unaccepted language, page=0, a repeated parameter and an unknown parameter.
        listOf(
            "http://academy.example/zh/course/4/", "https://portal.example/zh/course/4/", "https://academy.example:8443/zh/",
            "https://academy.example/zh/%2e%2e/", "https://academy.example/zh/auth/", "https://academy.example/fr/",
            "https://academy.example/zh/?page=0", "https://academy.example/zh/?sort=new&sort=new", "https://academy.example/zh/?ref=x",
        ).forEach { assertTrue(it, runCatching { LearningContracts.allowed(it) }.isFailure) }
        // A detail has one canonical form, with no query; a category feed must be a list in its own language.
        assertTrue(runCatching { LearningContracts.identity("$course?page=2") }.isFailure)
        assertTrue(runCatching { LearningContracts.feed("zh", "category:https://academy.example/en/markets/") }.isFailure)
        // A detail URL is not a category list, so it can't be a category feed.
        assertTrue(runCatching { LearningContracts.feed("zh", "category:$course") }.isFailure)
        // The query is trimmed and percent-encoded, and the kind becomes the type parameter.
        assertEquals("https://academy.example/zh/search/?q=%E6%8A%A5%E5%85%B3&type=video", LearningContracts.feed("zh", "video", " 报关 "))
    }

    @Test
    fun pagesAndDetailsMustBeInTheirLanguageAndSurviveTheCache() = runBlocking {
        val page = client.page("https://academy.example/en/markets/")
        assertEquals(listOf(2L, 5L, 6L), page.items.map { it.id })
        assertEquals("https://academy.example/en/export-basics/", page.categories.first().url)
        // Encoding and decoding the page gives an equal page.
        assertEquals(page, LearningCodec.page(LearningCodec.page(page), "https://academy.example/en/markets/"))
        // The same markup is refused under the other language.
        val html = okhttp3.OkHttpClient.Builder().addInterceptor(LocalServer).build()
            .newCall(okhttp3.Request.Builder().url("https://academy.example/en/markets/").build()).execute().body!!.string()
        assertTrue(runCatching { LearningContracts.page(html, "https://academy.example/zh/markets/") }.isFailure)
        val detail = client.detail(course)
        assertEquals(listOf("https://academy.example/zh/article/1/", "https://academy.example/zh/video/3/"), detail.lessons.map { it.url })
        assertEquals(detail, LearningCodec.detail(LearningCodec.detail(detail), course))
        val file = client.detail("https://academy.example/zh/file/5/")
        assertEquals("https://academy.example/zh/download/5/", LearningSocialContract.download(file))
        // The download address comes only from download, not from any text block.
        assertFalse(file.blocks.any { "下载" in it.text })
    }

    @Test
    fun commentsPageByCursorsAndActionsNeedAnAccount() = runBlocking {
        val first = hub.learningSocial(course, "", 0)
        // The first page holds 10 of the 12 comments and has a cursor for more.
        assertTrue(first.hasMore && !first.signedIn && first.items.size == 10 && first.comments == 12L)
        val second = hub.learningSocial(course, first.cursor, 0)
        assertEquals(listOf(502L, 501L), second.items.map { it.id })
        // The second page holds the remaining two, ends the listing and returns an empty cursor.
        assertTrue(!second.hasMore && second.cursor.isEmpty())
        // A cursor outside the cursor alphabet is never sent.
        assertTrue(runCatching { LearningSocialContract.path(course, "A.b") }.isFailure)
        // A guest's action stops at the read before it.
        assertTrue(failure { hub.learningAction(course, "like", "", "", 0) } is IllegalStateException)
    }

    @Test
    fun toolPagesOpenOnlyOnTheToolSitesOverHttps() {
        // Every entry's URL, held in its second element, passes its own check.
        assertTrue(ToolContracts.entries.values.all { ToolContracts.allowed(it.second) })
        assertTrue(ToolContracts.allowed("https://www.bravo.example/rates/"))
        // Each is refused: http, a port, user info, a host not on the list, a listed name used as
        // a prefix of another host, a space in the path and a javascript scheme.
        listOf(
            "http://alpha.example/", "https://alpha.example:8443/", "https://user@alpha.example/", "https://app.example/en/about/",
            "https://alpha.example.evil.example/", "https://alpha.example/a b", "javascript:alert(1)",
        ).forEach { assertFalse(it, ToolContracts.allowed(it)) }
    }
}
