package com.dorvaren.android.ui

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction

/** A one-line search box: edits go to [onQueryChange]; the keyboard's search key and the icon run [onSearch]. */
@Composable
internal fun Search(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    tag: String = "search",
    onSearch: () -> Unit,
) {
    OutlinedTextField(
        query,
        onQueryChange,
        modifier.testTag(tag),
        singleLine = true,
        textStyle = Tokens.input,
        placeholder = { Text(placeholder, style = Tokens.input) },
        trailingIcon = { IconButton(onSearch, Modifier.testTag("${tag}_submit")) { Icon(Icons.Outlined.Search, placeholder) } },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
}
