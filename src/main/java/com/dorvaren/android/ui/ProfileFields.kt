/*
 * Renders the editable profile as seven text fields, each with a section heading where a group
 * starts, and holds no state of its own. Each keystroke builds a copy of the profile with that
 * field truncated to its limit and hands it to edit. The fields only show typed text once the
 * caller passes that copy back in as profile. The key strings drive the heading, the value read,
 * the field copied and the keyboard type, so they must match across every when.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dorvaren.android.data.MemberProfile

/**
 * Every editable piece of public profile information, as one set of fields
 * with explicit length bounds.
 */
@Composable
fun ProfileFields(
    profile: MemberProfile,
    chinese: Boolean,
    enabled: Boolean,
    edit: (MemberProfile) -> Unit
) {
    // Used by onNext so the Next key moves focus down to the following field.
    val focus = LocalFocusManager.current

    // key, label, maxLength
    val specs = listOf(
        Triple("name", pick(chinese, "姓名 / 公开名称", "Name / public name"), 120),
        Triple("occupation", pick(chinese, "职业", "Occupation"), 150),
        Triple("country", pick(chinese, "国家 / 地区", "Country / region"), 100),
        Triple("phone", pick(chinese, "电话", "Phone"), 60),
        Triple("whatsapp", pick(chinese, "WhatsApp", "WhatsApp"), 60),
        Triple("address", pick(chinese, "地址", "Address"), 250),
        Triple("bio", pick(chinese, "个人简介", "Bio"), 2000)
    )

    // The list order sets the display order and which field each heading comes before.
    specs.forEach { (key, label, max) ->
        // Section heading before the first field of each group.
        if (key == "name" || key == "phone" || key == "bio") {
            // The else branch here is reached only by "bio".
            val heading = when (key) {
                "name" -> pick(chinese, "基本资料", "Basic details")
                "phone" -> pick(chinese, "联系信息", "Contact details")
                else -> pick(chinese, "个人介绍", "About you")
            }
            Text(
                text = heading,
                style = Tokens.hint,
                modifier = Modifier.padding(top = 4.dp).testTag("profile_section_$key")
            )
        }
        // Any key not named in these branches reads bio through else, so a new key needs its own
        // branch both here and in the copy below.
        val value = when (key) {
            "name" -> profile.name
            "occupation" -> profile.occupation
            "country" -> profile.country
            "phone" -> profile.phone
            "whatsapp" -> profile.whatsapp
            "address" -> profile.address
            else -> profile.bio
        }
        // The value comes from profile, not from local state, so typed text appears only after the
        // caller recomposes with the edited profile.
        OutlinedTextField(
            value = value,
            onValueChange = { incoming ->
                // Cap input at the field's maximum length.
                val capped = incoming.take(max)
                val next = when (key) {
                    "name" -> profile.copy(name = capped)
                    "occupation" -> profile.copy(occupation = capped)
                    "country" -> profile.copy(country = capped)
                    "phone" -> profile.copy(phone = capped)
                    "whatsapp" -> profile.copy(whatsapp = capped)
                    "address" -> profile.copy(address = capped)
                    else -> profile.copy(bio = capped)
                }
                edit(next)
            },
            label = { Text(label, style = Tokens.hint) },
            enabled = enabled,
            singleLine = key != "bio",
            minLines = if (key == "bio") 3 else 1,
            textStyle = Tokens.input,
            keyboardOptions = KeyboardOptions(
                keyboardType = when (key) {
                    "phone", "whatsapp" -> KeyboardType.Phone
                    else -> KeyboardType.Text
                },
                imeAction = if (key == "bio") ImeAction.Default else ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
            modifier = Modifier.fillMaxWidth().testTag("profile_$key")
        )
    }
}

/**
 * Returns zh when chinese is true, otherwise en.
 */
private fun pick(chinese: Boolean, zh: String, en: String) = if (chinese) zh else en
