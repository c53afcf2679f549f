/*
 * Composable row content with one Text whose string wt produces from zh and the Chinese and
 * English product images caption.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ProductImagesLabel(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {

        Text(wt(zh, """产品图片与资料文件""", """Product images and documents"""))
    }
}
