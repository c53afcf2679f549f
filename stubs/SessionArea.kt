/*
 * The stand-in for the portal: session and account. The session report, the account
 * page with its csrf token and notices, and its form actions: login, quick_login, logout, forget_login,
 * register and resend. A new account signs in only after the link of its verification mail is opened.
 */
package com.dorvaren.stub

class Mail(val to: String, val link: String)

class SessionArea(portal: Portal) : Area(portal) {
    /** Saved-login tokens (the SWYHUBQUICK cookie) to member ids. */
    val quick = mutableMapOf<String, Int>()
    /** Verification mails sent, oldest first. */
    val outbox = mutableListOf<Mail>()
    private val pending = mutableMapOf<String, Member>()

    init {
        get("/native/session/") {
            val member = member
            json(mapOf("signedIn" to (member != null), "id" to (member?.id ?: 0), "profileUrl" to (member?.let { "/zh/user/${it.id}/" } ?: "")))
        }
        get("/account/") { page(session.flash.joinToString("") { "<div class=\"notice\">${esc(it)}</div>" }).also { session.flash.clear() } }
        post("/account/") { if (csrfValid()) act(form["action"].orEmpty()) else fail("表单已失效，请刷新页面后重试") }
        get("/account/verify/") {
            val member = pending.remove(query["token"]) ?: return@get fail("验证链接无效或已使用", 404)
            member.verified = true
            session.flash += "邮箱验证已完成，请登录"
            redirect("/account/?lang=zh")
        }
    }

    private fun Call.act(action: String): Reply = when (action) {
        "login" -> {
            val member = portal.member(form["login"].orEmpty())
            when {
                member == null || member.password != form["password"] -> fail("账号或密码不正确")
                !member.verified -> fail("请先完成邮箱验证后再登录")
                else -> signIn(member, form["remember"] == "1")
            }
        }
        "quick_login" -> portal.members.firstOrNull { it.id == quick[cookies["SWYHUBQUICK"]] }?.let { signIn(it, false) }
            ?: fail("已保存的登录凭据已失效，请输入账号和密码")
        "logout" -> {
            portal.sessions.remove(session.id)
            setCookie("PHPSESSID", portal.newSession().id)
            redirect("/account/?lang=zh")
        }
        "forget_login" -> {
            quick.remove(cookies["SWYHUBQUICK"])
            setCookie("SWYHUBQUICK", "deleted", 0)
            redirect("/account/?lang=zh")
        }
        "register" -> {
            val email = form["email"].orEmpty().trim()
            val name = form["display_name"].orEmpty().trim()
            when {
                !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email) || name.length !in 2..120 || form["password"].orEmpty().length < 12 ->
                    fail("请输入有效邮箱、2至120字昵称和至少12位密码")
                portal.member(email) != null -> fail("该邮箱已注册，请直接登录")
                else -> {
                    val member = Member(portal.members.maxOf { it.id } + 1, email, email, form.getValue("password"), name, false)
                    portal.members += member
                    mail(member)
                    session.flash += "注册已提交，请在邮箱中完成验证后登录"
                    redirect("/account/?lang=zh")
                }
            }
        }
        "resend" -> {
            portal.member(form["email"].orEmpty())?.takeIf { !it.verified }?.let(::mail)
            session.flash += "如该邮箱已注册且尚未验证，验证邮件已重新发送，请检查邮箱"
            redirect("/account/?lang=zh")
        }
        else -> fail("未知操作", 400)
    }

    /** A new session for [member]; with [remember], also a saved-login cookie. */
    private fun Call.signIn(member: Member, remember: Boolean): Reply {
        portal.sessions.remove(session.id)
        val next = portal.newSession().also { it.member = member }
        setCookie("PHPSESSID", next.id)
        if (remember) {
            val token = "v2.${token(12)}.${token(32)}"
            quick[token] = member.id
            setCookie("SWYHUBQUICK", token, 30L * 24 * 3600)
        }
        return redirect("/account/?lang=zh")
    }

    private fun mail(member: Member) {
        val key = token(24)
        pending[key] = member
        outbox += Mail(member.email, "$ORIGIN/account/verify/?token=$key")
    }

    private fun Call.fail(notice: String, status: Int = 200) = page("<div class=\"notice error\">${esc(notice)}</div>", status)

    private fun Call.page(notices: String, status: Int = 200): Reply {
        val who = member?.let { "<p class=\"account\">${esc(it.name)}</p>" } ?: ""
        return html(
            "<!doctype html><html lang=\"zh\"><body>$who$notices<form method=\"post\" action=\"/account/?lang=zh\">" +
                "<input type=\"hidden\" name=\"csrf\" value=\"${session.csrf}\"></form></body></html>",
            status,
        )
    }
}
