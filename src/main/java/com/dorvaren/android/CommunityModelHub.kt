/*
 * Extension functions on CommunityModel that send favourite, follow and post, comment, report or
 * interaction requests through Hub(app).api and fold each reply back into the model. Each call
 * carries the generation counter and session scope that were current when it started. It applies a
 * result, a message or the actionBusy reset only while both still match favoriteGeneration or
 * actionGeneration and sessionScope, so a reply that lands after a newer action or a session
 * change is dropped. Accepted replies go through reconcile with an updated copy of the post, and
 * inform shows a Chinese and an English message.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CommunityPost
import java.util.concurrent.CancellationException

// The in-class write, favourite and follow path of another version, through a Hub(app).api this app
// does not have; CommunityModel runs runAct, runFavorite, loadFavoriteAction and followAction instead.

internal suspend fun CommunityModel.fetchFavorite(
  app: AppModel,
  post: CommunityPost,
  owner: Int,
  scope: String,
  generation: Int,
) = try {
  // Any failure other than cancellation is swallowed, so a failed read leaves the post and
  // accountSaved unchanged.
  val response = Hub(app).api.postFavorite(post.id, owner)
  // This read checks favoriteGeneration, not actionGeneration, so a favourite read and a user
  // action are invalidated independently.
  if (generation == favoriteGeneration && scope == sessionScope) {
    // Saved state is kept per post URL, not per post id.
    accountSaved[post.url] = response.saved
    // The count comes from one of three cases. If it is supplied and known, the server count is
    // used. If it is known only, the larger count wins: server 3, local 5 gives 5. Otherwise the
    // local count is kept. The result is then clamped at 0.
    reconcile(post.copy(
      favorite = response.saved,
      favorites = (
        if (response.supplied && response.favoriteKnown) response.favoriteCount
        else if (response.favoriteKnown) maxOf(response.favoriteCount, post.favorites)
        else post.favorites
      ).coerceAtLeast(0),
    ))
  }
} catch (_: CancellationException) {
  throw CancellationException()
} catch (_: Exception) {
}

internal suspend fun CommunityModel.toggleFavorite(
  app: AppModel,
  post: CommunityPost,
  saved: Boolean,
  owner: Int,
  scope: String,
  generation: Int,
) {
  try {
    // The wanted state is sent explicitly as saved rather than as a toggle, so a repeated call
    // cannot flip the state back.
    val response = Hub(app).api.setPostFavorite(post.id, owner, saved)
    if (generation == actionGeneration && scope == sessionScope) {
      accountSaved[post.url] = response.saved
      // Unlike fetchFavorite, the server count is taken as is, only clamped at 0.
      reconcile(post.copy(
        favorite = response.saved,
        favorites = response.favoriteCount.coerceAtLeast(0),
      ))
      inform(if (response.saved) "已收藏" else "已取消收藏", if (response.saved) "Saved" else "Removed from saved")
    }
  } catch (error: CancellationException) { throw error } catch (error: Exception) {
    if (generation == actionGeneration && scope == sessionScope) inform("收藏失败：${message(error)}", "Save failed: ${message(error)}")
  } finally {
    // Only the still-current action clears actionBusy, so a stale call cannot release the busy
    // flag of a newer one.
    if (generation == actionGeneration && scope == sessionScope) actionBusy = false
  }
}

/**
 * Dispatches one write by action name. post, comment, report and commentReport move uncertainKey
 * from uncertain to confirmed. Any other name is sent to interact and only clears uncertain.
 */
private suspend fun CommunityModel.submitAction(
  route: CommunityRoute?,
  target: CommunityPost,
  app: AppModel,
  action: String,
  fields: Map<String, String>,
  owner: Int,
  ownerScope: String,
  generation: Int,
  uncertainKey: String,
  detailKey: String?,
) {
  try {
    val hub = Hub(app)
    when (action) {
      "post" -> {
        // A missing title or body key makes getValue throw; the catch below reports it like a
        // network failure.
        val result = hub.api.createPost(fields.getValue("title"), fields.getValue("body"), owner)
        // Returning here skips the refresh and message. The finally block still runs but does
        // nothing, because the same check fails there.
        if (generation != actionGeneration || ownerScope != sessionScope) return
        uncertain.remove(uncertainKey)
        confirmed.add(uncertainKey)
        // A null route means the post was sent from the feed, so the feed of the model's scope is
        // replaced and reloaded from the start. Otherwise only the matching detail page is
        // refreshed.
        if (route == null) {
          feeds[scope] = CommunityFeedState()
          load(reset = true)
        } else if (detailKey == current?.key) {
          // 仍停留在发起提交的详情页时才刷新。
          loadDetail(reset = true)
        }
        inform(result.message.ifBlank { if (result.approved) "已发布" else "已提交，待审核" }, "Submitted for moderation")
      }
      "comment" -> {
        // A comment is sent only while the cached detail for detailKey still shows the target
        // post; otherwise it returns before any request.
        if (details[detailKey]?.page?.post?.id != target.id) return
        val result = hub.api.createComment(target.id, fields.getValue("body"), owner)
        if (generation != actionGeneration || ownerScope != sessionScope) return
        uncertain.remove(uncertainKey)
        confirmed.add(uncertainKey)
        // 仍停留在发起提交的详情页时才刷新。
        if (detailKey == current?.key) {
          loadDetail(reset = true)
        }
        inform(result.message.ifBlank { if (result.approved) "已发布" else "已提交，待审核" }, "Submitted for moderation")
      }
      "report" -> {
        hub.api.report(target.id, fields.getValue("reason"), fields.getValue("reference"), owner)
        if (generation != actionGeneration || ownerScope != sessionScope) return
        uncertain.remove(uncertainKey)
        confirmed.add(uncertainKey)
        inform("举报已提交", "Report submitted")
      }
      "commentReport" -> {
        hub.api.reportComment(target.id, fields.getValue("reason"), fields.getValue("reference"), owner)
        if (generation != actionGeneration || ownerScope != sessionScope) return
        uncertain.remove(uncertainKey)
        confirmed.add(uncertainKey)
        inform("举报已提交", "Report submitted")
      }
      else -> {
        // The action name goes to the server as is, and reconcile gets the unchanged target.
        val result = hub.api.interact(action, target.id, owner)
        if (generation != actionGeneration || ownerScope != sessionScope) return
        // 交互类动作不记入已确认集合。
        uncertain.remove(uncertainKey)
        reconcile(target)
        // actionSuccess counts accepted interactions only; the other branches never change it.
        actionSuccess++
        inform(result.message.ifBlank { if (action == "favorite") "已收藏" else "已更新" }, "Updated")
      }
    }
  } catch (error: CancellationException) { throw error } catch (error: Exception) {
    // A failure from a stale action or scope is dropped without a message or a change to
    // uncertain.
    if (generation != actionGeneration || ownerScope != sessionScope) return
    // 失败时保留未确认标记，阻止重复提交。
    uncertain.add(uncertainKey)
    inform("提交失败：${message(error)}", "Submit failed: ${message(error)}")
  } finally {
    if (generation == actionGeneration && ownerScope == sessionScope) actionBusy = false
  }
}

private suspend fun CommunityModel.toggleFollow(
  app: AppModel,
  post: CommunityPost,
  scope: String,
  generation: Int,
  detailKey: String?,
) {
  try {
    // The request carries only the author id; the reply reports the resulting followed flag and
    // follower count.
    val result = Hub(app).api.follow(post.author.id)
    if (generation == actionGeneration && scope == sessionScope) {
      // 在所有列表与详情中同步作者的关注状态。
      reconcile(post.copy(author = post.author.copy(followed = result.followed, followers = result.followers.coerceAtLeast(0))))
      inform(if (result.followed) "已关注" else "已取消关注", if (result.followed) "Following" else "Unfollowed")
    }
  } catch (error: CancellationException) { throw error } catch (error: Exception) {
    if (generation == actionGeneration && scope == sessionScope) inform("关注失败：${message(error)}", "Follow failed: ${message(error)}")
  } finally {
    // Same guard as the other actions: only the current generation and scope clear actionBusy.
    if (generation == actionGeneration && scope == sessionScope) actionBusy = false
  }
}
