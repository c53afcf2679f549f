/*
 * A single-line OutlinedTextField whose text belongs to the caller and arrives through
 * onQueryChange. The keyboard shows a search action that calls onSearch instead of inserting a
 * newline.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction

/**
 * One-line search field; the keyboard's search action runs onSearch.
 */
@Composable
fun Search(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    tag: String = "search",
    onSearch: () -> Unit,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.testTag(tag),
        placeholder = { Text(placeholder, style = Tokens.hint) },
        singleLine = true,
        textStyle = Tokens.input,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
}
