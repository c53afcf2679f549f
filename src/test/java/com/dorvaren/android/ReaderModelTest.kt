/*
 * Checks the native reader through a ReaderModel paired with an AppModel, both built directly on
 * the application with member 1001 signed in. open waits for the app's session, then syncs a
 * reader to article 101 and waits for its context, so every test starts from a loaded article.
 * Reader calls run asynchronously and report through busy, notice, draft and context, so each call
 * is followed by done before any assertion. A draft outlives its reader: leave stores it, and a
 * new ReaderModel synced to the same URL reads it back, keeping images by token and signing their
 * URLs again.
 */
package com.dorvaren.android

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dorvaren.android.data.ORIGIN
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.HomeArea
import com.dorvaren.stub.NewsComment
import com.dorvaren.stub.ReaderArea
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The native reader's rules (through ReaderModel and the AppModel reader calls; ReaderPage itself has
 * no caller): reading an article's context, commenting, likes, a refused reply, and a draft with an image
 * that outlives the page.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderModelTest {
    @get:Rule val portal = PortalRule { signedInDevice(1001) }
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val home get() = portal.portal.area<HomeArea>()
    private val url = "$ORIGIN/zh/articles/101/"

    /**
     * Returns a signed-in app model and a reader already holding article 101's context.
     */
    private fun open(): Pair<AppModel, ReaderModel> {
        val app = AppModel(application)
        waitFor { app.sessionReady && app.account.id == 1001 }
        val reader = ReaderModel(application)
        reader.sync(app, url)
        waitFor { !reader.busy && reader.context != null }
        return app to reader
    }

    /**
     * Waits for the reader's last call to finish.
     */
    private fun ReaderModel.done() = waitFor { !busy }

    @Test
    fun aCommentIsPublishedOnceItsDraftClearedAndTheArticleShowsIt() {
        val (app, reader) = open()
        assertEquals(0L, reader.context!!.commentCount)
        assertTrue(reader.context!!.signedIn)
        reader.edit("读者页面里的一条评论")
        reader.submit(app)
        reader.done()
        assertEquals("评论已发布 / Comment published", reader.notice)
        // Publishing the comment clears the draft body.
        assertEquals("", reader.draft.body)
        val comment = reader.context!!.comments.single()
        assertEquals("读者页面里的一条评论" to "李伟", comment.body to comment.author)
        // The portal files the comment under the article's news key.
        assertEquals(listOf("news:101"), home.comments.map { it.key })
        // Likes of the article and of the comment go to the same state the article's social box reads.
        reader.action(app, "like")
        reader.done()
        reader.action(app, "commentLike", comment.id)
        reader.done()
        assertTrue(reader.context!!.liked && reader.context!!.comments.single().liked)
        // The article's like is stored once, for member 1001's key.
        assertEquals(setOf("m1001"), home.likes["news:101"])
    }

    @Test
    fun aRefusedReplyUnlocksTheDraftWithItsText() {
        // Each of the three comments replies to the one before it (parents 0, 7101 and 7102),
        // which gives depths 1, 2 and 3.
        home.comments += NewsComment(7101, "news:101", 0, 1, 1002, "Anna Berg", "一楼", "2025-03-12T08:00:00")
        home.comments += NewsComment(7102, "news:101", 7101, 2, 1002, "Anna Berg", "二楼", "2025-03-12T08:01:00")
        home.comments += NewsComment(7103, "news:101", 7102, 3, 1002, "Anna Berg", "三楼", "2025-03-12T08:02:00")
        val (app, reader) = open()
        assertEquals(listOf(1, 2, 3), reader.context!!.comments.map { it.depth })
        reader.edit("回复第三层的评论", reply = 7103)
        reader.submit(app)
        reader.done()
        assertEquals("该评论不能继续回复", reader.notice)
        // The draft is not marked uncertain, because the refusal is a definite answer, so the text
        // and reply target stay as typed.
        assertFalse(reader.draft.uncertain)
        assertEquals("回复第三层的评论" to 7103L, reader.draft.body to reader.draft.reply)
        // The draft is editable again and kept for the next visit.
        reader.edit("换一种说法", reply = 7101)
        // leave stores the draft together with its reply target.
        reader.leave()
        val again = ReaderModel(application)
        again.sync(app, url)
        again.done()
        // A new reader on the same URL restores the edited body and the changed reply target.
        assertEquals("换一种说法" to 7101L, again.draft.body to again.draft.reply)
    }

    @Test
    fun aDraftImageIsUploadedRenewedAfterLeavingAndSentWithTheComment() {
        val (app, reader) = open()
        val png = File.createTempFile("photo", ".png").apply {
            writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(64))
        }
        reader.selectImage(app, Uri.fromFile(png))
        reader.done()
        // The uploaded image is kept by its token, and its URL is a signed address.
        val token = reader.draft.images.single().token
        assertTrue(reader.draft.images.single().url.startsWith("https://dorvaren-reader.oss-"))
        reader.edit("带一张图片的评论")
        reader.leave()
        // Only the token is stored with the draft; the next visit asks for a fresh signed url.
        val again = ReaderModel(application)
        again.sync(app, url)
        waitFor { !again.busy && again.context != null }
        assertEquals(token, again.draft.images.single().token)
        assertTrue(again.draft.images.single().url.isNotEmpty())
        again.submit(app)
        again.done()
        val id = again.context!!.comments.single().id
        // The portal links the image token to the new comment's id.
        assertEquals(listOf(token), portal.portal.area<ReaderArea>().images[id])
        assertEquals(1, again.context!!.comments.single().images.size)
    }
}
