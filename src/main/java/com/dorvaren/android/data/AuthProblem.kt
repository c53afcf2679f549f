/*
 * Lists the kinds of authentication failure that an AuthException can carry.
 */
package com.dorvaren.android.data

enum class AuthProblem { VERIFY_EMAIL, EXPIRED_QUICK_LOGIN, CREDENTIALS, RATE_LIMIT, UNAVAILABLE, CSRF, OTHER }
