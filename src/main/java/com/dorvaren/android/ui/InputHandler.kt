/*
 * A callable that passes each new text value straight to model.input.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.CommunityModel

internal class InputHandler(
    private val model: CommunityModel,
) {
    operator fun invoke(value: String) {
        model.input(value)
    }
}
