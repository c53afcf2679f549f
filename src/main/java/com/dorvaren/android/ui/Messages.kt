/*
 * Turns a user-facing message into the chosen language. Chinese callers get it untouched, while
 * English callers get a fixed translation, a generic fallback for other Chinese text, or the
 * message unchanged.
 */
package com.dorvaren.android.ui

fun localMessage(message: String, zh: Boolean): String {
    if (zh) return message
    // Lookup is exact, so a message with extra spaces or punctuation misses the table and falls
    // through to the checks below.
    english[message]?.let { return it }
    // Any character from U+3400 up to U+9FFF, the CJK ideograph blocks, marks untranslated Chinese
    // text that must not reach English users as is.
    if (message.any { it.code in 0x3400 until 0xA000 }) {
        // Takes the first three-digit code in full-width or ASCII brackets, which may be mixed;
        // "服务异常（503）" gives 503 and the result "Service unavailable (503). Retry".
        val code = Regex("[（(](\\d{3})[）)]").find(message)?.groupValues?.get(1)
        return code?.let { "Service unavailable ($it). Retry" }
            ?: "Unable to complete this request. Please retry"
    }
    // Text with no such characters, such as an English message, passes through.
    return message
}

private val english = mapOf(
    "请输入账号和密码" to "Enter your account and password",
    "请输入有效邮箱、2至120字昵称和至少12位密码" to
        "Enter a valid email, a 2–120 character name and a password of at least 12 characters",
    "请输入有效邮箱" to "Enter a valid email address",
    "请先完成邮箱验证，再登录" to "Verify your email before signing in",
    "快捷登录已失效，请输入账号和密码" to
        "Saved sign-in expired. Enter your account and password",
    "账号或密码不正确，请重新输入" to
        "Incorrect account or password. Try again",
    "登录尝试过于频繁，请稍后再试" to
        "Too many sign-in attempts. Try again later",
    "账号暂不可用，请联系管理员" to
        "Account unavailable. Contact the administrator",
    "安全验证已失效，请重试" to
        "Security verification expired. Try again",
    "登录未成功，请检查账号、密码及邮箱验证状态" to
        "Sign-in failed. Check your account, password and email verification",
    "登录已过期，请重新登录" to
        "Your session expired. Sign in again",
    "网络连接失败，请检查网络后重试" to
        "Connection failed. Check your network and retry",
    "连接超时，请重试" to
        "Connection timed out. Retry",
    "本轮信息流已过期，请刷新" to
        "This feed snapshot expired. Refresh to continue",
    "信息流游标未推进，请刷新" to
        "Pagination did not advance. Refresh to continue",
    "当前账号无权访问此内容" to
        "Your account cannot access this content",
    "内容不存在或已下架" to
        "Content is unavailable or has been removed",
    "操作频繁，请稍后重试" to
        "Too many requests. Try again later",
    "注册已提交，请在邮箱中完成验证后登录" to
        "Registration submitted. Verify your email before signing in",
    "已提交验证邮件请求，请检查邮箱" to
        "Verification request submitted. Check your email",
    "已忘记此设备保存的登录" to
        "Saved sign-in forgotten on this device",
    "此设备保存的登录已清除，服务器撤销尚未确认" to
        "Saved sign-in cleared on this device. Server revocation is not confirmed",
    "登录状态尚未确认，请重试" to
        "Sign-in is not confirmed. Retry",
    "退出状态尚未确认，请重试" to
        "Sign-out is not confirmed. Retry",
    "退出未完成，请重试" to
        "Sign-out was not completed. Retry",
    "请先退出当前账号" to
        "Sign out of the current account first"
)
