/*
 * Builds the account tab's signed-in, sign-in and registration views in Compose, choosing among
 * them from the model's account state and a saved registering flag. Every button forwards to
 * app.authenticate with an action word ("login", "register", "quick", "forget", "resend",
 * "logout") and the form values, and is disabled while app.authBusy is true, so a second request
 * cannot start mid-action. Outcomes come back through the model's authMessage, authFailed,
 * verificationRequired and restoreFailed values, which AuthNotice and the resend buttons read on
 * recomposition. Switching between sign-in and registration clears the previous message first, so
 * it does not carry over to the other form.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.R

/**
 * Picks the Chinese or English text; both arguments are built before the choice, so each call
 * constructs both strings.
 */
private fun at(zh: Boolean, cn: String, en: String) = if (zh) cn else en

/**
 * The account page: signed out, sign-in (or registration and the verification e-mail); signed in,
 * the account and sign-out.
 */
@Composable
fun AccountScreen(app: AppModel) {
    // Only the exact code "zh" selects Chinese; every other language value falls through to
    // English.
    val zh = app.language == "zh"
    // rememberSaveable keeps the form choice across configuration changes and process restore, so
    // rotating the device during registration stays on the registration form.
    var registering by rememberSaveable { mutableStateOf(false) }
    when {
        // The signed-in branch is tested first, so once the account is signed in this view shows
        // even while registering is still true.
        app.account.signedIn -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(at(zh, "已登录", "Signed in"), style = Tokens.title)
            // The testTag strings here and throughout are the handles Compose UI tests use to find
            // nodes; renaming one breaks any lookup that uses it.
            Text(at(zh, "账号 ID：${app.account.id}", "Account ID: ${app.account.id}"), style = Tokens.body, color = Tokens.secondary, modifier = Modifier.testTag("account_id"))
            AuthNotice(app, zh)
            // Sign-out sends only the action word, with no credentials.
            OutlinedButton({ app.authenticate("logout") }, enabled = !app.authBusy, modifier = Modifier.fillMaxWidth().heightIn(min = Tokens.touch).testTag("account_logout")) {
                Image(painterResource(R.drawable.member_logout), null, Modifier.size(20.dp))
                Text(at(zh, "退出登录", "Sign out"), Modifier.padding(start = 8.dp))
            }
        }
        // Leaving registration clears the message and drops the flag, so the sign-in form opens
        // without the registration outcome.
        registering -> RegisterForm(app, zh) { app.clearAuthMessage(); registering = false }
        else -> LoginScreen(app, onSwitchShell = { app.clearAuthMessage(); registering = true })
    }
}

/**
 * Sign-in with account and password, or with the login saved on this device; [onSwitchShell] leads
 * to registration, [onBack] (when given) closes the screen.
 */
@Composable
fun LoginScreen(app: AppModel, onBack: (() -> Unit)? = null, onSwitchShell: () -> Unit) {
    val zh = app.language == "zh"
    // The login name is saved across recreation, while the password below uses plain remember, so
    // it is not written into saved instance state and is empty after process restore.
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // AccountScreen passes no onBack, so there the row shows only the title.
            if (onBack != null) TextButton(onBack, Modifier.testTag("account_back")) { Text(at(zh, "返回", "Back")) }
            Text(at(zh, "登录", "Sign in"), style = Tokens.title)
        }
        OutlinedTextField(login, { login = it }, label = { Text(at(zh, "账号或邮箱", "Account or e-mail")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("account_login"))
        OutlinedTextField(
            password, { password = it }, label = { Text(at(zh, "密码", "Password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("account_password"),
        )
        // Ready only with a non-blank login and a non-empty password: a password of spaces counts
        // as entered, a login of spaces does not.
        AuthButton(app, at(zh, "登录", "Sign in"), "account_sign_in", login.isNotBlank() && password.isNotEmpty()) { app.authenticate("login", login, password) }
        // The quick sign-in and forget buttons appear only when the model reports a login saved on
        // this device; both send just the action word.
        if (app.savedLoginAvailable) {
            OutlinedButton({ app.authenticate("quick") }, enabled = !app.authBusy, modifier = Modifier.fillMaxWidth().heightIn(min = Tokens.touch).testTag("account_quick")) {
                Text(at(zh, "使用此设备保存的登录", "Sign in with the saved login"))
            }
            TextButton({ app.authenticate("forget") }, enabled = !app.authBusy, modifier = Modifier.testTag("account_forget")) {
                Text(at(zh, "忘记此设备保存的登录", "Forget the saved login on this device"))
            }
        }
        AuthNotice(app, zh)
        // Resend uses the login field as the address, so it stays disabled until that field has
        // non-blank text; it shows only after the model flags that verification is needed.
        if (app.verificationRequired) TextButton({ app.authenticate("resend", login) }, enabled = !app.authBusy && login.isNotBlank(), modifier = Modifier.testTag("account_resend")) {
            Text(at(zh, "重新发送验证邮件", "Resend the verification e-mail"))
        }
        // Calls the parent's switch; AccountScreen's callback clears the message before showing
        // registration.
        TextButton(onSwitchShell, Modifier.testTag("account_register_open")) { Text(at(zh, "没有账号？注册", "No account? Register")) }
    }
}

@Composable
private fun RegisterForm(app: AppModel, zh: Boolean, back: () -> Unit) {
    // E-mail and name survive recreation; the new password below is held with plain remember, like
    // the sign-in password.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(at(zh, "注册", "Register"), style = Tokens.title)
        OutlinedTextField(email, { email = it }, label = { Text(at(zh, "邮箱", "E-mail")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth().testTag("account_email"))
        // The labels state the length limits, but the ready check below tests only for non-blank
        // e-mail and name and a non-empty password.
        OutlinedTextField(name, { name = it }, label = { Text(at(zh, "昵称（2至120字）", "Display name (2 to 120 characters)")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("account_name"))
        OutlinedTextField(
            password, { password = it }, label = { Text(at(zh, "密码（至少12位）", "Password (at least 12 characters)")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("account_new_password"),
        )
        // Arguments go in the order e-mail, password, name.
        AuthButton(app, at(zh, "注册", "Register"), "account_register", email.isNotBlank() && name.isNotBlank() && password.isNotEmpty()) { app.authenticate("register", email, password, name) }
        AuthNotice(app, zh)
        // Here the resend address is taken from the e-mail field rather than a login field.
        if (app.verificationRequired) OutlinedButton({ app.authenticate("resend", email) }, enabled = !app.authBusy && email.isNotBlank(), modifier = Modifier.fillMaxWidth().heightIn(min = Tokens.touch).testTag("account_resend")) {
            Text(at(zh, "重新发送验证邮件", "Resend the verification e-mail"))
        }
        // back is AccountScreen's callback, which clears the message and drops the registering
        // flag.
        TextButton(back, Modifier.testTag("account_sign_in_open")) { Text(at(zh, "已有账号？登录", "Have an account? Sign in")) }
    }
}

@Composable
private fun AuthButton(app: AppModel, label: String, tag: String, ready: Boolean, click: () -> Unit) {
    // Enabled needs both form readiness and no request in flight; while busy, the label is
    // replaced by a small white spinner inside the same full-width button.
    Button(click, enabled = ready && !app.authBusy, modifier = Modifier.fillMaxWidth().heightIn(min = Tokens.touch).testTag(tag), colors = ButtonDefaults.buttonColors(containerColor = Tokens.button)) {
        if (app.authBusy) CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp, color = Color.White) else Text(label)
    }
}

/** The outcome of the last account action; after a failed restore, a way to try again. */
@Composable
private fun AuthNotice(app: AppModel, zh: Boolean) {
    // Nothing shows for an empty message; a failed outcome is tinted with the button colour, any
    // other with the secondary colour.
    if (app.authMessage.isNotEmpty()) Text(app.authMessage, color = if (app.authFailed) Tokens.button else Tokens.secondary, style = Tokens.hint, modifier = Modifier.testTag("account_message"))
    // Offered only after a failed session restore; it calls restore directly rather than
    // authenticate.
    if (app.restoreFailed) TextButton({ app.restore() }, enabled = !app.authBusy, modifier = Modifier.testTag("account_restore")) {
        Text(at(zh, "重新恢复登录状态", "Restore the session again"))
    }
}
