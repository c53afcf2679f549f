/*
 * Exercises HubClient's community comments and discussion uploads against the portal, reading
 * results back from CommunityArea. Each test signs in first and passes the returned id on as the
 * owner. The upload test wraps HubClient in a DiscussionGateway and drives DiscussionTransfer with
 * PrivatePartPut. It then swaps in a put that returns wrong ETags, and finally sends a part whose
 * signed URL doesn't match its part number or size.
 */
package com.dorvaren.android.data

import com.dorvaren.android.support.PortalRule
import com.dorvaren.stub.CommunityArea
import java.io.ByteArrayInputStream
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The rules the community and discussion jobs rest on, through HubClient against the stand-in. */
class CommunityRulesTest {
    @get:Rule val portal = PortalRule()

    private val vault = MemoryVault()
    /**
     * Each test instance gets its own empty vault and a fresh temporary article cache directory.
     */
    private val hub = HubClient(vault, PublicArticleCache(Files.createTempDirectory("articles").toFile()))
    private val community get() = portal.portal.area<CommunityArea>()
    private val post = CommunityQuery("post", "zh", id = 301, posts = "all")

    /**
     * Runs a suspend block and returns what it threw, or null, so a caller can cast it and read a
     * status code.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun repliesNestUnderTheirRootToThreeLevelsAndStayOnTheirPost() = runBlocking {
        val owner = hub.signIn("liwei", "green-pasture-2024").id
        suspend fun reply(parent: Long, body: String) = hub.communityAction(post, "comment", mapOf("body" to body, "parent" to "$parent"), owner)
        // A parent of 0 makes a top-level comment.
        assertEquals("published", reply(0, "先看看采食量和饮水").publication)
        val top = hub.community(post).comments.single { it.body == "先看看采食量和饮水" }
        // A top-level comment has parent 0, is its own root and sits at depth 1.
        assertEquals(listOf(0L, top.id, 1L), listOf(top.parentId, top.rootId, top.depth.toLong()))
        reply(top.id, "饮水正常")
        // The reply's id is read from the newest stored comment, since reply's result isn't used
        // for it.
        val second = community.comments.last()
        reply(second.id, "那就查体温")
        val thread = hub.community(post.copy(op = "thread", root = top.id))
        // In the thread view, each reply sits one level below the one it answers, at depths 2 and
        // 3.
        assertEquals(listOf(2 to top.id, 3 to second.id), thread.comments.map { it.depth to it.parentId })
        assertTrue(thread.comments.all { it.rootId == top.id } && thread.root?.id == top.id)
    }

    @Test
    fun aChunkedUploadNeedsTheRightPartsAndTheirETags() = runBlocking {
        val owner = hub.signIn("liwei", "green-pasture-2024").id
        val gateway = object : DiscussionGateway {
            override suspend fun read(id: Long) = hub.discussion(id, owner)
            override suspend fun action(action: String, fields: Map<String, String>) = hub.discussionAction(action, fields, owner)
        }
        // Saving with draft 0 and version 0 creates a new empty draft, whose id and version the
        // later calls reuse.
        val draft = gateway.action("save", mapOf("draft" to "0", "version" to "0", "title" to "", "body" to "", "category" to "general")).draft!!
        // Builds eight fixed leading bytes followed by size minus 8 random bytes, so the result is
        // exactly size bytes long.
        fun png(size: Int) = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) + Random.nextBytes(size - 8)
        val bytes = png(1_500_000)
        val file = PendingDiscussionFile.select({ ByteArrayInputStream(bytes) }, false)
        val done = DiscussionTransfer(gateway, PrivatePartPut()).upload(draft, file, "s", { "s" }) {}
        assertEquals(listOf("approved"), done.media.map { it.status })
        // The 1,500,000-byte file went up in two parts, each with its own ETag.
        assertEquals(2, file.etags.size)
        assertArrayEquals(bytes, community.drafts.getValue(draft.id).media.single().data)
        // A part whose ETag is not the one the storage gave back is not accepted at finish.
        val small = png(5_000)
        val other = PendingDiscussionFile.select({ ByteArrayInputStream(small) }, false)
        val wrongTag = object : DiscussionPut {
            // Sends the part for real, then reverses the value the real put returns before handing
            // it back.
            override suspend fun send(part: DiscussionPart, index: Int, data: ByteArray, progress: (Int) -> Unit) = PrivatePartPut().send(part, index, data, progress).reversed()
        }
        assertEquals(400, (failure { DiscussionTransfer(gateway, wrongTag).upload(draft, other, "s", { "s" }) {} } as HubHttpException).status)
        // A refused finish leaves the media in the uploading state.
        assertEquals("uploading", gateway.read(draft.id).media.last().status)
        // A signed part URL is good for its own part number and size only.
        val signed = gateway.action("part", mapOf("draft" to "${draft.id}", "version" to "${draft.version}", "upload" to other.token, "part" to "1")).part!!
        assertTrue(runCatching { DiscussionContracts.signedPart(signed, 2, 5_000, System.currentTimeMillis()) }.isFailure)
        // The copy claims 4,000 bytes for a part signed for 5,000, and the put is refused with
        // 400.
        assertEquals(400, (failure { PrivatePartPut().send(signed.copy(bytes = 4_000), 1, ByteArray(4_000)) {} } as HubHttpException).status)
    }
}
