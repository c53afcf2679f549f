/*
 * A view model behind a community screen that holds, as Compose state, cached feed pages per
 * filter scope, a stack of post and thread detail routes, circles, a banner, and user actions such
 * as commenting, following and saving. sync records the page reader and the owner, session and
 * language, and resets everything when any of those change. load, loadDetail and extras start
 * coroutines whose results are applied only while their generation counter and scope still match.
 * The cancel helpers bump those counters. Owner 0 keeps favorites on the device, and positive
 * owners go through the server.
 */
package com.dorvaren.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.CommunityActions
import com.dorvaren.android.data.CommunityCircle
import com.dorvaren.android.data.CommunityComment
import com.dorvaren.android.data.CommunityContracts
import com.dorvaren.android.data.CommunityFailure
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityPost
import com.dorvaren.android.data.CommunityQuery
import com.dorvaren.android.data.CommunityUpdates
import com.dorvaren.android.data.Contracts
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.LocalContentFavorites
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.OkHttpEngine
import com.dorvaren.android.data.ORIGIN
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray

class CommunityModel(application: Application) : AndroidViewModel(application) {
  /**
   * Stores the posts-language choice for each owner under "posts:$owner", so switching accounts
   * restores that account's choice.
   */
  private val preferences: SharedPreferences = application.getSharedPreferences("community-v1", Context.MODE_PRIVATE)
  private val publicEngine = OkHttpEngine()
  /**
   * Set on every sync call. load returns early while it is null, but extras and loadDetail
   * dereference it with !!, so sync has to run before them.
   */
  private var reader: (suspend (CommunityQuery) -> CommunityPage)? = null
  private var active = false
  private var owner = 0
  private var session = 0
  private var routeSequence = 0
  private var feedJob: Job? = null
  private var detailJob: Job? = null
  private var extraJob: Job? = null
  private var actionJob: Job? = null
  /**
   * Each launch captures a freshly incremented counter. A result is written only if the counter
   * has not moved since, so cancelling or starting a newer request makes older results be
   * discarded.
   */
  private var feedGeneration = 0
  private var detailGeneration = 0
  private var extrasGeneration = 0
  internal var actionGeneration = 0
  internal var favoriteGeneration = 0

  var language by mutableStateOf("zh"); private set
  var tab by mutableStateOf("recommend"); private set
  var category by mutableStateOf("all"); private set
  var posts by mutableStateOf("current"); private set
  var input by mutableStateOf(""); private set
  var query by mutableStateOf(""); private set
  var circles by mutableStateOf<List<CommunityCircle>>(emptyList()); private set
  var banner by mutableStateOf<FeedItem?>(null); private set
  var notice by mutableStateOf(""); internal set
  var actionBusy by mutableStateOf(false); internal set
  var actionSuccess by mutableIntStateOf(0); internal set
  internal val uncertain = mutableSetOf<String>()
  internal val confirmed = mutableSetOf<String>()
  var routes by mutableStateOf<List<CommunityRoute>>(emptyList()); private set
  val feeds = mutableStateMapOf<String, CommunityFeedState>()
  val details = mutableStateMapOf<String, CommunityDetailState>()
  var refreshVersion by mutableIntStateOf(0); private set

  val current get() = routes.lastOrNull()
  /**
   * Segment 3 is always the tab because owner, session and language come first. For example,
   * "5:2:en:following:all:current:" splits to "following" at index 3, which reconcile relies on.
   */
  val scope get() = "$owner:$session:$language:$tab:$category:$posts:$query"
  val sessionScope get() = "$owner:$session"
  /**
   * Returns an empty default state for an unseen scope without storing it in feeds.
   */
  val feed get() = feeds[scope] ?: CommunityFeedState()

  /**
   * Opens a linked post. A repeat call with the same identity, entry and URL while a route is open
   * only reloads the detail if no post is loaded yet. Otherwise every route is popped and the post
   * is opened with the language taken from the URL's first path segment. openId requires that
   * segment to be "zh" or "en".
   */
  fun external(
    entry: String,
    route: MemberContentRoute,
    language: String,
    owner: Int,
    session: Int,
    reader: suspend (CommunityQuery) -> CommunityPage,
  ) {
    sync(language, owner, session, active = true, reader)
    val key = "$owner:$session:$language:$entry:${route.url}"
    if (externalEntry == key && current != null) {
      if (current?.let { details[it.key]?.page?.post } == null) loadDetail(reset = true)
      return
    }
    // Each back() also cancels any running action.
    while (current != null) back()
    externalEntry = key
    openId(route.id, route.url.toHttpUrl().pathSegments.first())
  }

  private var externalEntry = ""

  // 游客模式下的本机收藏。
  private val localFavorites = application.getSharedPreferences("local-community-favorites-v1", Context.MODE_PRIVATE)
  private var savedEntries by mutableStateOf(readLocalFavorites())
  private var localFavoriteVersion by mutableIntStateOf(0)
  val accountSaved = mutableStateMapOf<String, Boolean>()
  /**
   * Merges the preference entries with LocalContentFavorites, keeps the first entry for each URL
   * (preference entries win), and caps the result at 600.
   */
  fun localSaved() = (readLocalFavorites() + LocalContentFavorites(getApplication()).list()).distinctBy { it.first }.take(600)
  // 向服务器确认当前账号对该帖子的收藏状态。
  fun loadFavorite(app: AppModel, post: CommunityPost) {
    // Only signed-in owners have server favorites. Owner, session key and a fresh
    // favoriteGeneration are snapshotted before the launch.
    if (owner <= 0) return
    val ownerKey = sessionScope
    val loadOwner = owner
    val generation = ++favoriteGeneration
    viewModelScope.launch { loadFavoriteAction(app, post, loadOwner, ownerKey, generation) }
  }

  /**
   * Reads at most 300 entries. An entry with no url or title, or whose url postUrl rejects, is
   * skipped, titles are cut to 4000 chars, and URLs are deduplicated. A malformed stored array
   * yields an empty list.
   */
  private fun readLocalFavorites() = runCatching {
    JSONArray(localFavorites.getString("entries", "[]")).let { root ->
      (0 until minOf(root.length(), 300)).mapNotNull { index ->
        val item = root.getJSONObject(index)
        runCatching {
          CommunityContracts.postUrl(item.getString("url")) to item.getString("title").take(4_000)
        }.getOrNull()
      }.distinctBy { it.first }
    }
  }.getOrDefault(emptyList())

  /**
   * Reading localFavoriteVersion makes Compose callers recompose after each local toggle. The
   * result is always false for non-guest owners.
   */
  fun saved(url: String): Boolean { localFavoriteVersion; return owner == 0 && LocalContentFavorites(getApplication()).saved(url) }

  fun favorite(app: AppModel, post: CommunityPost) {
    // A guest toggles the device copy and never reaches the server path.
    if (owner == 0) return toggleLocalFavorite(post)
    if (actionBusy) return
    // 收藏状态未知时先向服务器确认。
    val known = accountSaved[post.url] ?: return loadFavorite(app, post)
    val saved = !known
    val favoriteOwner = sessionScope
    val loadOwner = owner
    // Bumped so an earlier loadFavorite launch carries an outdated generation.
    favoriteGeneration++
    val generation = ++actionGeneration
    actionBusy = true
    actionJob = viewModelScope.launch { runFavorite(app, post, saved, loadOwner, favoriteOwner, generation) }
  }

  fun toggleLocalFavorite(post: CommunityPost) {
    // Throws IllegalArgumentException for any signed-in owner.
    require(owner == 0)
    savedEntries = readLocalFavorites()
    // Normalizes the URL together with the id so the lookup key matches the stored entries.
    val url = CommunityContracts.postUrl(post.url, post.id)
    val saved = saved(url)
    LocalContentFavorites(getApplication()).set(url, post.title, !saved)
    // Re-reads the entries and bumps the version so saved() readers refresh.
    savedEntries = readLocalFavorites(); localFavoriteVersion++
    inform(if (saved) "已取消收藏" else "已收藏到本机", if (saved) "Removed from saved" else "Saved on this device")
  }

  /**
   * With posts "current", content follows the UI language. For example, language "en" with posts
   * "current" sends posts "en", while posts "all" is sent unchanged.
   */
  private fun request(op: String = "feed") = CommunityQuery(
    op,
    language,
    tab,
    category,
    query = query,
    posts = if (posts == "current") language else posts,
  )

  /**
   * Language, owner or session changes wipe every cache. Only owner or session changes clear the
   * uncertain and confirmed action keys, so switching language keeps duplicate-submission
   * protection.
   */
  fun sync(language: String, owner: Int, session: Int, active: Boolean, reader: suspend (CommunityQuery) -> CommunityPage) {
    this.reader = reader
    val ownerChanged = this.owner != owner
    val sessionChanged = this.session != session
    val scopeChanged = this.language != language || ownerChanged || sessionChanged
    if (scopeChanged) {
      // cancelAll runs before the fields change, so cancelFeed clears the busy flag under the old
      // scope key.
      cancelAll(); this.language = language; this.owner = owner; this.session = session
      if (ownerChanged || sessionChanged) { uncertain.clear(); confirmed.clear() }; accountSaved.clear(); savedEntries = readLocalFavorites()
      // A stored value outside the four allowed ones falls back to "current".
      posts = preferences.getString("posts:$owner", "current").let { if (it in setOf("current", "all", "zh", "en")) it else null } ?: "current"
      routes = emptyList(); details.clear()
      feeds.clear(); circles = emptyList(); banner = null; notice = ""
    }
    val activated = !this.active && active
    this.active = active
    if (activated && owner == 0) savedEntries = readLocalFavorites()
    // Deactivating cancels all jobs but keeps the cached data for later reactivation.
    if (!active) return cancelAll()
    // A reload happens on a scope change, on reactivation with an unloaded feed, or whenever the
    // feed is unloaded and idle.
    if (scopeChanged || (activated && !feed.loaded) || (!feed.loaded && !feed.busy)) load(reset = true)
    // 范围变化，或重新激活且圈子为空时，补拉圈子与横幅。
    if (scopeChanged || (activated && circles.isEmpty())) extras()
  }

  private fun cancelFeed() {
    feedJob?.cancel()
    // This write creates a feed entry for the current scope even if none existed.
    feeds[scope] = feed.copy(busy = false)
    feedGeneration++
  }

  private fun cancelDetail() {
    detailJob?.cancel()
    val key = current?.key
    // 递增生成号后，旧请求的结果将被丢弃。
    if (key != null) details[key]?.let { details[key] = it.copy(busy = false) }
    detailGeneration++
  }

  private fun cancelAll() {
    cancelFeed()
    cancelDetail()
    extraJob?.cancel()
    extrasGeneration++
    cancelAction()
  }

  private fun cancelAction() {
    actionGeneration++
    actionJob?.cancel()
    actionBusy = false
  }

  /** 将帖子的最新状态同步到所有已缓存的列表与详情中。 */
  internal fun reconcile(post: CommunityPost) {
    // The flag tells CommunityUpdates.reconcile whether the cached list is the "following" tab.
    feeds.keys.toList().forEach { key ->
      feeds[key]?.let { feeds[key] = it.copy(page = it.page.copy(items = CommunityUpdates.reconcile(it.page.items, post, key.split(':').getOrNull(3) == "following"))) }
    }
    details.keys.toList().forEach { key ->
      details[key]?.let { state ->
        val current = state.page.post
        // Only detail states whose post has the same id are replaced.
        if (current != null && current.id == post.id) details[key] = state.copy(page = state.page.copy(post = CommunityUpdates.reconcile(listOf(current), post).single()))
      }
    }
  }

  /**
   * 提交社区动作；相同内容已确认或上次结果未确认时不再重复提交。
   */
  fun act(app: AppModel, action: String, fields: Map<String, String>, post: CommunityPost? = null) {
    if (actionBusy) return
    val route = current
    // Uses the explicit post, otherwise the post of the top detail route. With neither, nothing
    // happens.
    val target = post ?: route?.let { details[it.key]?.page?.post } ?: return
    // Signed-out users are sent to tab 4 instead of submitting.
    if (owner <= 0) return app.selectTab(4)
    val normalized = runCatching { CommunityActions.fields(action, fields) }.getOrElse {
      return inform("内容或回复目标无效", "Invalid text or reply target")
    }
    // Sorting the normalized fields makes the key independent of map order. For example, {b=2,
    // a=1} and {a=1, b=2} both give "{a=1, b=2}".
    val key = "$sessionScope:${target.id}:$action:${normalized.toSortedMap()}"
    if (key in confirmed) return inform("相同内容已提交，请检查审核状态", "This content was already submitted. Check its moderation status")
    // 上次提交结果未确认时阻止重复提交。
    if (key in uncertain) return inform("上次提交结果未确认，请先检查内容和审核状态，勿重复提交", "Previous outcome is unconfirmed. Check content and moderation before resubmitting")
    val actionOwner = sessionScope
    val loadOwner = owner
    val detailKey = route?.key
    val generation = ++actionGeneration
    actionBusy = true
    notice = ""
    // The key is marked uncertain before the request starts, so a second tap with the same content
    // is refused while the outcome is unknown.
    uncertain.add(key)
    actionJob = viewModelScope.launch {
      runAct(route, target, app, action, normalized, loadOwner, actionOwner, generation, key, detailKey)
    }
  }

  fun follow(app: AppModel, post: CommunityPost): Unit = with(post) {
    // Following one's own post author, or an author with id 0 or below, is ignored.
    if (actionBusy || author.mine || author.id <= 0) return
    if (owner <= 0) return app.selectTab(4)
    val actionOwner = sessionScope
    val route = current
    val detailKey = route?.key
    val generation = ++actionGeneration
    actionBusy = true
    notice = ""
    actionJob = viewModelScope.launch {
      followAction(app, post, actionOwner, generation, detailKey)
    }
  }

  fun select(value: String, category: String = "all") {
    // Cancelling before changing the tab clears the busy flag on the old scope's cached feed.
    require(value in CommunityContracts.tabs && (category == "all" || category in CommunityContracts.categories)); cancelFeed(); tab = value
    this.category = category
    notice = ""; load(reset = true)
  }

  /**
   * Input is capped at 80 chars. Clearing the box while a query is active drops the search and
   * reloads straight away.
   */
  fun input(value: String) { input = value.take(80); if (value.isEmpty() && query.isNotEmpty()) { cancelFeed(); query = ""; load(reset = true) } }

  fun search() { cancelFeed(); query = input.trim(); load(reset = true) }

  fun posts(value: String) {
    // Persisted per owner. extras reruns because the circles request also carries the posts value.
    require(value in setOf("current", "all", "zh", "en")); cancelFeed(); posts = value
    preferences.edit().putString("posts:$owner", value).apply()
    load(reset = true); extras()
  }

  fun load(reset: Boolean = false) {
    val loader = reader ?: return
    // A reset request overrides a busy feed, while paging stops once hasMore is false.
    if (!active || (feed.busy && !reset) || (!reset && !feed.page.hasMore)) return
    feedJob?.cancel()
    val generation = ++feedGeneration
    val target = scope
    val previous = feed
    // refreshVersion increments only on resets, which gives callers a signal that the list
    // restarted.
    if (reset) refreshVersion++
    feeds[target] = previous.copy(busy = true, error = "", refreshOnRetry = reset)
    val request = request().copy(cursor = if (reset) "" else previous.page.cursor)
    feedJob = viewModelScope.launch { try {
      val page = loader(request)
      // A paged reply that still claims more items but repeats the old cursor would loop forever,
      // so it becomes an error instead.
      if (!reset && page.hasMore && page.cursor == previous.page.cursor) throw IllegalArgumentException("Community cursor did not advance")
      if (generation != feedGeneration || target != scope) return@launch
      // When appending, duplicate ids keep their earlier copy.
      val merged = if (reset) page else page.copy(items = (previous.page.items + page.items).distinctBy { it.id })
      feeds[target] = CommunityFeedState(page = merged, loaded = true)
      // 缓存的列表最多保留 16 个，超出时移除当前范围以外的条目。
      if (feeds.size > 16) feeds.keys.filter { it != target }.take(feeds.size - 16).forEach(feeds::remove)
    } catch (error: CancellationException) { throw error } catch (error: Exception) {
      // The previous items are kept on error. A status 400 marks the next retry as a full refresh.
      if (generation == feedGeneration && target == scope) feeds[target] = previous.copy(busy = false, error = message(error), loaded = true, refreshOnRetry = reset || expired(error))
    } }
  }

  fun retry() = load(reset = feed.refreshOnRetry)

  private fun extras() {
    extraJob?.cancel()
    val generation = ++extrasGeneration
    val requestLanguage = language
    // Circles are always requested for every category and with no search text.
    val request = request("circles").copy(category = "all", query = "")
    extraJob = viewModelScope.launch {
      // 圈子与横幅分别处理失败，互不影响。
      try {
        val page = reader!!(request)
        if (generation == extrasGeneration) circles = page.circles
      } catch (error: CancellationException) { throw error } catch (_: Exception) {
        if (generation == extrasGeneration) notice = word("圈子暂时无法加载", "Circles could not be loaded")
      }
      try {
        // The banner comes from a fixed public feed query in the current language. Only its first
        // item is shown.
        val url = "$ORIGIN/native/feed/".toHttpUrl().newBuilder()
          .addQueryParameter("channel", "industry")
          .addQueryParameter("filter", "news")
          .addQueryParameter("topic", "events")
          .addQueryParameter("lang", requestLanguage)
          .addQueryParameter("posts", "all")
          .addQueryParameter("global", "1")
          .addQueryParameter("content", "current")
          .build()
        val reply = publicEngine.exchange(Request.Builder().url(url).header("Accept", "application/json").build())
        // Any non-200 status throws, and the catch below turns that into a null banner.
        if (reply.status != 200) throw HubHttpException(reply.status)
        val item = Contracts.feed(reply.body, requestLanguage).items.firstOrNull()
        if (generation == extrasGeneration) banner = item
      } catch (error: CancellationException) { throw error } catch (_: Exception) {
        if (generation == extrasGeneration) banner = null
      }
    }
  }

  fun open(post: CommunityPost) {
    // For example, with posts "all" and a post whose language is neither zh nor en, the UI
    // language is used.
    val postLanguage = when (posts) {
      "current" -> language
      in setOf("zh", "en") -> posts
      else -> post.language.takeIf { it in setOf("zh", "en") } ?: language
    }
    // The page is seeded with the known post so the detail can show before the fetch returns.
    push(post.id, 0, postLanguage, CommunityPage(post = post, total = post.comments))
  }

  fun openId(id: Long, language: String) {
    require(id > 0 && language in setOf("zh", "en")); push(id, 0, language, CommunityPage())
  }

  fun thread(comment: CommunityComment): Unit = current?.let { route ->
    val post = details[route.key]?.page?.post ?: return
    // A thread route keeps the post id and adds the comment's rootId, which makes loadDetail
    // request "thread".
    push(route.postId, comment.rootId, route.contentLanguage, CommunityPage(post = post, root = comment, total = comment.replies))
  } ?: Unit

  private fun push(id: Long, root: Long, lang: String, page: CommunityPage) {
    cancelDetail()
    // The running sequence number makes every push unique even when the same post is opened twice.
    val route = CommunityRoute("$owner:$session:${++routeSequence}:$id:$root:$lang", id, root, lang)
    // Only the newest 20 routes are kept, and prune then removes the detail states of dropped
    // routes.
    routes = (routes + route).takeLast(20)
    details[route.key] = CommunityDetailState(page)
    prune(); loadDetail(reset = true)
  }

  fun back() {
    cancelAction()
    // Popping also drops the popped route's detail state through prune.
    cancelDetail(); routes = routes.dropLast(1); prune()
  }

  private fun prune() { val keys = routes.map { it.key }.toSet(); details.keys.filterNot { it in keys }.forEach(details::remove) }

  fun loadDetail(reset: Boolean = false) {
    val route = current ?: return
    val previous = details[route.key] ?: CommunityDetailState()
    if ((previous.busy && !reset) || (!reset && !previous.page.hasMore)) return
    cancelDetail()
    // cancelDetail has already incremented detailGeneration, so the current value is used as-is.
    val generation = detailGeneration
    details[route.key] = previous.copy(busy = true, error = "", refreshOnRetry = reset)
    val request = CommunityQuery(
      if (route.rootId > 0) "thread" else "post",
      route.contentLanguage,
      id = route.postId,
      root = route.rootId,
      cursor = if (reset) "" else previous.page.cursor,
      posts = "all",
    )
    detailJob = viewModelScope.launch { try {
      val page = reader!!(request)
      if (!reset && page.hasMore && page.cursor == previous.page.cursor) throw IllegalArgumentException("Community cursor did not advance")
      // Results are dropped if another load started or the user navigated away from this route.
      if (generation != detailGeneration || current?.key != route.key) return@launch
      val merged = if (reset) page else page.copy(comments = (previous.page.comments + page.comments).distinctBy { it.id })
      details[route.key] = CommunityDetailState(merged)
      // Pushes the freshly loaded post into every cached feed and detail.
      page.post?.let(::reconcile)
    } catch (error: CancellationException) { throw error } catch (error: Exception) {
      if (generation == detailGeneration) details[route.key] = previous.copy(busy = false, error = message(error), refreshOnRetry = reset || expired(error))
    } }
  }

  fun retryDetail() = current?.let { loadDetail(reset = details[it.key]?.refreshOnRetry ?: true) } ?: Unit
  fun inform(zh: String, en: String) { notice = word(zh, en) }
  /**
   * Status 400 is treated as an expired request, which makes the next retry start from an empty
   * cursor.
   */
  private fun expired(error: Exception) = (error is CommunityFailure && error.status == 400) || (error is HubHttpException && error.status == 400)
  internal fun word(zh: String, en: String) = if (language == "zh") zh else en
  /**
   * Only CommunityFailure and HubHttpException carry a status. Every other error maps to the
   * generic message.
   */
  internal fun message(error: Exception) = when (if (error is CommunityFailure) error.status else if (error is HubHttpException) error.status else 0) {
    401 -> word("请先登录并完成邮箱验证", "Sign in and verify your email first")
    403 -> word("当前账号无权执行此操作", "Your account cannot perform this action")
    404 -> word("内容不存在或暂不可见", "Content is unavailable or not visible")
    429 -> word("操作频繁，请稍后重试", "Too many requests. Please retry later")
    400 -> word("请求已过期或无效，请刷新重试", "Request expired or invalid. Refresh and retry")
    else -> word("社群暂时无法加载，请重试", "Community could not be loaded. Please retry")
  }
  override fun onCleared() {
    // Cancels all jobs and bumps the generations so no late result writes state after clearing.
    cancelAll()
    super.onCleared()
  }
}
