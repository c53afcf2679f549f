/*
 * Defines an authentication failure that carries an AuthProblem, so callers can branch on its
 * kind.
 */
package com.dorvaren.android.data

class AuthException(val problem: AuthProblem, message: String) : IllegalStateException(message)
