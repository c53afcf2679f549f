/*
 * Keeps a bounded log of confirmed save and like changes for one "owner:session" scope, numbered
 * by a rising version, and uses it to filter member pages. confirmed() first calls clear(), which
 * empties the log whenever the scope differs. It then appends a change keyed by
 * LearningContracts.identity for links under the origin and by ContentActions.canonical for all
 * others. since() lets a caller fetch what happened after the last version it saw. reconcile()
 * takes such a list and hides page rows whose latest change for the feature switched the flag off.
 */
package com.dorvaren.android.data

class ContentChanges(private val capacity: Int = 500) {
    var version = 0L
        private set
    private var scope = ""
    private val entries = ArrayDeque<ContentChange>()
    init { require(capacity in 1..2000) }
    fun clear(owner: Int, session: Int) {
        val value = "$owner:$session"
        // Repeating the same scope keeps the log. A new scope empties the log and bumps version,
        // so later changes get higher sequences than anything handed out before.
        if (value == scope) return
        scope = value; entries.clear(); version += 1
    }
    fun confirmed(owner: Int, session: Int, url: String, saved: Boolean? = null, liked: Boolean? = null): ContentChange {
        // A change must set at least one of the two flags.
        require(owner > 0 && (saved != null || liked != null))
        clear(owner, session)
        val direct = url.startsWith("${LearningContracts.ORIGIN}/")
        val key = if (direct) LearningContracts.identity(url).url else ContentActions.canonical(url)
        version += 1
        val change = ContentChange(version, owner, session, key, saved, liked)
        entries.addLast(change)
        // With capacity 500, appending the 501st change evicts the oldest one.
        while (entries.size > capacity) entries.removeFirst()
        return change
    }
    fun since(after: Long, owner: Int, session: Int): List<ContentChange>? {
        // A different scope yields an empty list, not null.
        if (scope != "$owner:$session") return emptyList()
        // Null means the caller's position predates the oldest kept entry. For example, if the
        // oldest kept sequence is 10, after=8 would miss sequence 9, so null is returned, while
        // after=9 is still served.
        if (entries.isNotEmpty() && after < entries.first().sequence - 1) return null
        return entries.filter { it.sequence > after }
    }

    companion object {
        fun reconcile(page: MemberPage, feature: String, changes: List<ContentChange>): MemberPage {
            if (feature !in setOf("favorite", "like")) return page
            // For each key this keeps the last change in list order that sets this feature's flag.
            // If no change sets it, the value is null, which the row filter treats as no change.
            val latest = changes.groupBy(ContentChange::url)
                .mapValues { rows ->
                    rows.value.lastOrNull { change ->
                        if (feature == "favorite") change.saved != null else change.liked != null
                    }
                }
            val arrived = page.items.filter { row ->
                val url = runCatching {
                    if (row.url.startsWith("${LearningContracts.ORIGIN}/")) LearningContracts.identity(row.url).url else ContentActions.canonical(row.url)
                }.getOrNull() ?: return@filter true
                val change = latest[url] ?: return@filter true
                // A row is dropped only when its latest relevant change set the flag to false.
                if (feature == "favorite") change.saved != false else change.liked != false
            }
            return page.copy(items = arrived)
        }
    }
}
