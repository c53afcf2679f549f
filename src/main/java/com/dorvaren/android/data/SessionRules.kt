/*
 * Turns the HTML of a failed login into an AuthException that carries an AuthProblem category and
 * a fixed Chinese message. The HTML first goes through Contracts.notice, and the result is then
 * tested against English and Chinese patterns. The category alone decides which message is used.
 */
package com.dorvaren.android.data

object SessionRules {
    fun failure(html: String): AuthException {
        val sanitized = Contracts.notice(html)
        val category = when {
            // Patterns are tried from top to bottom and the first match wins, so a page that
            // mentions both email verification and too many attempts is classed as VERIFY_EMAIL.
            Regex("verify.{0,30}email|邮箱.{0,10}验证|验证.{0,10}邮箱", RegexOption.IGNORE_CASE).containsMatchIn(sanitized) -> AuthProblem.VERIFY_EMAIL
            Regex("saved sign.in expired|已保存的登录凭据已失效", RegexOption.IGNORE_CASE).containsMatchIn(sanitized) -> AuthProblem.EXPIRED_QUICK_LOGIN
            Regex("invalid (?:email|account) or password|(?:邮箱|账号).{0,3}密码.{0,8}(?:不正确|错误|无效)", RegexOption.IGNORE_CASE).containsMatchIn(sanitized) -> AuthProblem.CREDENTIALS
            Regex("too many|操作频繁|尝试次数", RegexOption.IGNORE_CASE).containsMatchIn(sanitized) -> AuthProblem.RATE_LIMIT
            Regex("account is unavailable|账号不可用|账户不可用", RegexOption.IGNORE_CASE).containsMatchIn(sanitized) -> AuthProblem.UNAVAILABLE
            Regex("invalid form token|表单.*(?:失效|无效)", RegexOption.IGNORE_CASE).containsMatchIn(sanitized) -> AuthProblem.CSRF
            else -> AuthProblem.OTHER
        }
        // Each category maps to exactly one message, so the wording of the server's page never
        // reaches the user.
        val message = when (category) {
            AuthProblem.VERIFY_EMAIL -> "请先完成邮箱验证，再登录"
            AuthProblem.EXPIRED_QUICK_LOGIN -> "快捷登录已失效，请输入账号和密码"
            AuthProblem.CREDENTIALS -> "账号或密码不正确，请重新输入"
            AuthProblem.RATE_LIMIT -> "登录尝试过于频繁，请稍后再试"
            AuthProblem.UNAVAILABLE -> "账号暂不可用，请联系管理员"
            AuthProblem.CSRF -> "安全验证已失效，请重试"
            AuthProblem.OTHER -> "登录未成功，请检查账号、密码及邮箱验证状态"
        }
        return AuthException(category, message)
    }
}
