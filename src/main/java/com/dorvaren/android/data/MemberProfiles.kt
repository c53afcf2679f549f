/*
 * Builds the about-page path for a member, reads a profile edit form out of HTML into a
 * MemberProfile, and turns profiles back into form fields for posting. parse rejects any page
 * whose form shape differs from what it expects rather than guessing. fields takes the text values
 * from the edited profile but the contact visibility and public flag from the fresh one.
 */
package com.dorvaren.android.data

import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object MemberProfiles {
    /**
     * Owner ids must be positive; owner 42 gives /zh/user/42/about/.
     */
    fun path(owner: Int): String {
        require(owner > 0)
        return "/zh/user/$owner/about/"
    }

    fun fields(edited: MemberProfile, fresh: MemberProfile): Map<String, String> {
        // A linked map keeps insertion order, so the fields go out in this order with action
        // first.
        val map = linkedMapOf(
            "action" to "home_profile",
            "full_name" to edited.name,
            "bio" to edited.bio,
            "phone" to edited.phone,
            "whatsapp" to edited.whatsapp,
            "country" to edited.country,
            "address" to edited.address,
            "occupation" to edited.occupation,
            "contact_visibility" to fresh.contactVisibility
        )
        // Each edited text value is checked against its character limit; a 121-character name, for
        // example, fails here.
        mapOf(
            "full_name" to 120,
            "bio" to 2_000,
            "phone" to 60,
            "whatsapp" to 60,
            "country" to 100,
            "address" to 250,
            "occupation" to 150
        ).forEach { (key, limit) ->
            require(map.getValue(key).length <= limit) { "请检查资料字段长度" }
        }
        // Only the same three visibility values that parse accepts may be sent.
        require(fresh.contactVisibility in setOf("private", "friends", "public"))
        // The checkbox is only submitted when it is ticked.
        if (fresh.isPublic) map["is_public"] = "1"
        return map
    }

    fun parse(html: String): MemberProfile {
        // Fails unless exactly one input has this name, then returns its value attribute, which is
        // empty when absent.
        fun Element.parseInput(name: String): String {
            val inputs = select("input[name=$name]")
            require(inputs.size == 1) { "个人资料格式不兼容" }
            return inputs.single().attr("value")
        }

        // A null element or empty src yields an empty string; otherwise the src goes through
        // PrivateMedia.image.
        fun Element?.image() = this?.attr("src").orEmpty()
            .takeIf(String::isNotEmpty)
            ?.let(PrivateMedia::image)
            .orEmpty()

        val document = Jsoup.parse(html)
        val form = document.select("#edit-profile form")
        // A page without exactly one such form is reported as an expired login or missing read
        // permission.
        require(form.size == 1) { "登录已过期或没有个人资料读取权限" }
        val profileForm = form.single()
        // An empty action makes the form post back to the page's own URL.
        require(profileForm.attr("method").equals("post", true) && profileForm.attr("action").isEmpty()) {
            "个人资料格式不兼容"
        }
        // The csrf token must be exactly 48 lowercase hex characters.
        require(
            profileForm.parseInput("action") == "home_profile" &&
                profileForm.parseInput("csrf").matches(Regex("[a-f0-9]{48}"))
        ) { "个人资料格式不兼容" }
        require(
            profileForm
                .select("input[name=is_public]")
                .let { it.size == 1 && it.single().attr("type") == "checkbox" }
        )
        val visibility = profileForm.select("select[name=contact_visibility]")
        require(visibility.size == 1)
        // Exactly one option must be pre-selected, and its value must be an allowed visibility.
        val selected = visibility.single().select("option[selected]")
        require(
            selected.size == 1 &&
                selected.single().attr("value") in setOf("private", "friends", "public")
        )
        require(profileForm.select("textarea[name=bio]").size == 1)
        // Avatar and cover are optional: missing images give empty strings instead of failing.
        val avatarUrl = document.selectFirst("img.home-avatar").image()
        val coverUrl = document.selectFirst(".member-home > img").image()
        // The bio is the textarea's text, and isPublic is true only when the checkbox has a
        // checked attribute.
        return MemberProfile(
            name = profileForm.parseInput("full_name"),
            bio = profileForm.select("textarea[name=bio]").single().text(),
            phone = profileForm.parseInput("phone"),
            whatsapp = profileForm.parseInput("whatsapp"),
            country = profileForm.parseInput("country"),
            address = profileForm.parseInput("address"),
            occupation = profileForm.parseInput("occupation"),
            isPublic = profileForm.select("input[name=is_public]").single().hasAttr("checked"),
            contactVisibility = profileForm
                .select("select[name=contact_visibility]")
                .single()
                .select("option[selected]")
                .single()
                .attr("value"),
            avatar = avatarUrl,
            cover = coverUrl
        )
    }
}
