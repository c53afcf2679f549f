/*
 * Merges a freshly fetched post into a list: its author's follow state spreads to every post by
 * that author, and its counts and flags replace only the post with the same id. In a
 * following-only list, posts by an unfollowed author are dropped.
 */
package com.dorvaren.android.data

internal object CommunityUpdates {
    fun reconcile(
        items: List<CommunityPost>,
        fresh: CommunityPost,
        followingOnly: Boolean = false
    ): List<CommunityPost> =
        items.map { post ->
            post.copy(
                author = if (post.author.id > 0 && post.author.id == fresh.author.id) {
                    // Authors with id 0 or less are never matched, so their posts keep their
                    // follow state.
                    post.author.copy(following = fresh.author.following)
                } else post.author
            ).let { updated ->
                if (post.id == fresh.id) {
                    updated.copy(
                        likes = fresh.likes,
                        liked = fresh.liked,
                        comments = fresh.comments,
                        commentsOpen = fresh.commentsOpen
                    )
                } else updated
            }
        }.filterNot { post ->
            followingOnly && fresh.author.id > 0 &&
                post.author.id == fresh.author.id && !fresh.author.following
        }
}
