/*
 * Holds the member area's current route as Compose state, scoped to an owner and session pair.
 * sync clears routes left over from a previous scope, open accepts only known targets, and the
 * discussion calls remember one route to return to.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dorvaren.android.data.MemberContracts
import com.dorvaren.android.data.ToolContracts

class MemberModel : ViewModel() {
    var scope by mutableStateOf("")
        private set
    var route by mutableStateOf("")
        private set

    fun sync(owner: Int, session: Int) {
        // Owner 7 with session 3 gives "7:3".
        val nextScope = "$owner:$session"
        // Repeated calls with the same pair keep the current route.
        if (nextScope == scope) return
        scope = nextScope
        // On a scope change only the empty and "learning" routes survive, and "signin" and "settings"
        // while still signed out (a refused sign-in shows its reason there); every other route is
        // cleared because it belonged to the previous context.
        route = route.takeIf { it.isEmpty() || it == "learning" || (it == "signin" || it == "settings") && owner == 0 }.orEmpty()
    }

    /**
     * An unknown target makes require throw IllegalArgumentException, leaving route unchanged.
     */
    fun open(target: String) {
        require(
            target in setOf("", "settings", "privacy", "updates", "learning", "favorites", "inquiries", "all", "signin", "companyHome") ||
                (target.startsWith("manage:") && target.removePrefix("manage:") in setOf("company", "introduction", "website", "news", "knowledge")) ||
                (target.startsWith("tool:") && target.removePrefix("tool:") in ToolContracts.entries) ||
                (target.startsWith("workspace:") && target.removePrefix("workspace:") in MemberContracts.operations + setOf("profile", "products", "enterpriseProducts", "companyFiles", "news", "quote"))
        )
        route = target
    }

    fun openTool(key: String, owner: Int, session: Int) {
        require(key in ToolContracts.entries)
        // sync runs first so a scope change cannot clear the tool route just opened.
        sync(owner, session)
        open("tool:$key")
    }

    private var discussionFromCommunity = false
    private var discussionReturn = ""
    fun composeDiscussion(id: Long, owner: Int, session: Int, fromCommunity: Boolean = false) {
        require(id >= 0)
        sync(owner, session)
        // Only one return route is kept, so a nested call overwrites it.
        discussionReturn = route
        discussionFromCommunity = fromCommunity
        route = "discussion:$id"
    }

    /**
     * Returns the community flag and resets it; a second call sets route to "" and returns false.
     */
    fun closeDiscussion(): Boolean {
        route = discussionReturn
        discussionReturn = ""
        return discussionFromCommunity.also { discussionFromCommunity = false }
    }
}
