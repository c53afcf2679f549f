/*
 * Builds request paths for supplier inquiry pages and turns their HTML replies into inbox pages,
 * single-inquiry details and a post-submit check. Every reply goes through html first, which
 * reports a redirect under /account as status 401 and any other non-200 status as HubHttpException
 * before Jsoup parses it. inbox and detail then check the markup strictly with require, so changed
 * markup fails with IllegalArgumentException instead of yielding partial data. detail also gathers
 * one CSRF token per form action, keyed by action name, for later posts, and receipt confirms such
 * a post by its 303 redirect back to the same inquiry.
 */
package com.dorvaren.android.data

import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object InquiryMailbox {
    /**
     * Guest keys select with guest= and others with id=; page is used only without a key, so
     * path(key, page = 5) drops the 5 but still range-checks it.
     */
    fun path(key: InquiryKey? = null, page: Int = 1, lang: String = "zh"): String {
        require(page in 1..100000 && lang in setOf("zh", "en"))
        val selector = key?.let { if (it.guest) "guest=${it.id}" else "id=${it.id}" } ?: "page=$page"
        return "/supplier/inquiries.php?lang=$lang&$selector"
    }

    private fun html(reply: HttpReply): Element {
        // A 302 or 303 to a path under /account is taken as a lost session and surfaced as 401.
        if (reply.status in setOf(302, 303) && reply.location.startsWith("/account")) throw HubHttpException(401)
        if (reply.status != 200) throw HubHttpException(reply.status)
        return Jsoup.parse(reply.body)
    }

    // Whole text of the element, trimmed; empty when the element is missing.
    private fun text(element: Element?): String = element?.wholeText()?.trim().orEmpty()

    fun inbox(reply: HttpReply, requested: Int): InquiryInbox {
        require(requested in 1..100000)
        val shells = html(reply).select(".inquiry-inbox")
        require(shells.size == 1)
        val shell = shells.single()
        val metaText = shell.children().firstOrNull { it.tagName() == "p" && it.hasClass("meta") }?.text().orEmpty()
        // The total is the leading number of the inbox meta paragraph and must be followed by
        // whitespace: "45 inquiries" gives 45.
        val total = Regex("^([0-9]{1,9})\\s").find(metaText)?.groupValues?.get(1)?.toInt()
            ?: error("Inquiry total unavailable")
        // Twenty rows per page, rounded up, never fewer than one page: 45 gives 3 pages, 0 gives
        // 1.
        val pages = maxOf(1, (total + 19) / 20)
        require(pages <= 100000)
        // A requested page past the end is clamped to the last page, and the row-count check below
        // relies on the clamped value.
        val current = minOf(requested, pages)
        val rows = shell.select("article.card").map { article ->
            val matches = article.select("a[href]").mapNotNull { anchor ->
                Regex("^/supplier/inquiries\\.php\\?(id|guest)=([1-9][0-9]{0,14})$").matchEntire(anchor.attr("href"))
            }
            // Each card must hold exactly one link in detail-path form, which supplies its key and
            // guest flag.
            require(matches.size == 1)
            val match = matches.single()
            val body = text(article.selectFirst(".inquiry-body"))
            require(body.length <= 10000)
            InquiryRow(
                InquiryKey(match.groupValues[2].toLong(), match.groupValues[1] == "guest"),
                body,
                text(article.selectFirst(".meta"))
            )
        }
        require(rows.size <= 20 && rows.map { it.key }.distinct().size == rows.size)
        // Full pages hold 20 rows and the last page holds the remainder: total 45 on page 3
        // expects 45 - 40 = 5 rows, and total 0 on page 1 expects 0.
        require(rows.size == minOf(20, total - (current - 1) * 20))
        val pageButtons = shell.select("nav.inquiry-actions a[href]").map {
            Regex("^\\?page=([1-9][0-9]{0,5})$").matchEntire(it.attr("href"))
                ?: throw IllegalArgumentException("Invalid inquiry paging")
        }.map { it.groupValues[1].toInt() }
        // Paging links must be exactly the neighbouring pages that exist, each listed once; on
        // page 1 of 3 only page 2 is allowed.
        val expectedPages = listOfNotNull((current - 1).takeIf { it > 0 }, (current + 1).takeIf { it <= pages })
        require(pageButtons.toSet() == expectedPages.toSet() && pageButtons.distinct().size == pageButtons.size)
        return InquiryInbox(rows, total, current, pages)
    }

    internal fun detail(reply: HttpReply, key: InquiryKey): MailboxEnvelope {
        val root = html(reply)
        // A guest inquiry is one card with a heading name and a mailto link, and it yields no CSRF
        // tokens.
        if (key.guest) {
            val shells = root.select(".inquiry-inbox")
            require(shells.size == 1)
            val articles = shells.single().select("article.card")
            require(articles.size == 1)
            val card = articles.single()
            val guestName = text(card.selectFirst("h2"))
            // The email stays empty unless the card has exactly one mailto link.
            val guestEmail = card.select("a[href^=mailto:]").singleOrNull()?.text().orEmpty()
            require(guestName.length <= 1000 && guestEmail.length <= 254)
            return MailboxEnvelope(
                InquiryRecord(
                    key, text(card.selectFirst(".inquiry-body")), text(card.selectFirst(".meta")),
                    guestName, guestEmail
                ),
                emptyMap()
            )
        }
        // The section is found by a card heading equal to "#" plus the id; its first card must be
        // that heading's card, and up to 100 further cards are messages.
        val sections = root.select("section.section").filter { section ->
            section.select("article.card h2").any { it.text() == "#${key.id}" }
        }
        require(sections.size == 1)
        val section = sections.single()
        val articles = section.select("article.card")
        require(articles.size in 1..101)
        val details = articles[0]
        require(details.selectFirst("h2")?.text() == "#${key.id}")
        val intro = details.children().filter { it.tagName() == "p" }
        require(intro.size >= 2)
        val csrf = linkedMapOf<String, String>()
        var statuses = emptyList<Pair<String, String>>()
        var members = emptyList<Pair<String, String>>()
        var replyEnabled = false
        section.select("form").forEach { form ->
            require(form.attr("method").equals("post", ignoreCase = true))
            require(form.attr("action").isEmpty())
            val actions = form.select("button[name=action]")
            require(actions.size == 1)
            val action = actions.single().attr("value")
            require(action in setOf("reply", "status", "assign", "attachment"))
            val tokens = form.select("input[name=csrf]")
            require(tokens.size == 1)
            val token = tokens.single().attr("value")
            require(token.matches(Regex("[a-f0-9]{48}")))
            // A second form with the same action would overwrite the first token, so the duplicate
            // is rejected.
            require(action !in csrf)
            csrf[action] = token
            // A form is usable only if its button is not disabled and it has no disabled fieldset;
            // replying also needs one body textarea with maxlength 4000.
            val availableForm = !actions.single().hasAttr("disabled") && form.selectFirst("fieldset[disabled]") == null
            if (action == "reply") replyEnabled = availableForm && form.select("textarea[name=body][maxlength=4000]").size == 1
            // Status and assignee options are read only from usable forms and otherwise stay empty
            // lists.
            if (action == "status" && availableForm) {
                statuses = form.select("select[name=status] option").map { it.attr("value") to it.text() }
                require(statuses.map { it.first }.toSet() == setOf("open", "in_discussion", "closed") && statuses.size == 3)
            }
            if (action == "assign" && availableForm) {
                members = form.select("select[name=member] option").map { it.attr("value") to it.text() }
                require(members.size in 1..1000 && members.map { it.first }.distinct().size == members.size)
                // An empty member value is allowed; every other value must be a numeric id.
                require(members.all { it.first.isEmpty() || it.first.matches(Regex("[1-9][0-9]{0,14}")) })
            }
        }
        // The current status is the selected option of the status form, read even when that form
        // is disabled; with no form or no selection it is empty and fails the next check.
        val status = section.select("form").firstOrNull {
            it.selectFirst("button[name=action][value=status]") != null
        }?.selectFirst("option[selected]")?.attr("value").orEmpty()
        require(status in setOf("open", "in_discussion", "closed"))
        val messages = articles.drop(1).map {
            // Each message body is the card's last paragraph child.
            val body = text(it.children().lastOrNull { child -> child.tagName() == "p" })
            require(body.length <= 8000)
            InquiryMessage(text(it.selectFirst(".meta")), body)
        }
        // Attachment names are the paragraphs of each card holding an attachment button, skipping
        // the card's first paragraph, capped at 30 in total.
        val attachments = section.select("section.card").filter {
            it.selectFirst("button[value=attachment]") != null
        }.flatMap { attachmentCard ->
            attachmentCard.children().filter { it.tagName() == "p" }.drop(1).map { text(it) }
        }.take(30)
        return MailboxEnvelope(
            InquiryRecord(key, text(intro[0]), "#${key.id}", state = status, messages = messages,
                canReply = replyEnabled, states = statuses, assignees = members,
                attachments = attachments),
            csrf
        )
    }

    /**
     * Only non-guest posts can be confirmed: a 303 back to this inquiry's detail path, either
     * relative or prefixed with ORIGIN.
     */
    fun receipt(reply: HttpReply, key: InquiryKey): Boolean =
        !key.guest && reply.status == 303 && reply.location in setOf(
            "/supplier/inquiries.php?id=${key.id}",
            "$ORIGIN/supplier/inquiries.php?id=${key.id}"
        )
}
