/*
 * Starts a community sync when a composition effect is disposed.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel

class CommunitySyncDisposable(
    private val model: CommunityModel,
    private val app: AppModel,
) : DisposableEffectResult {
    /**
     * Language, account id and session version are read at dispose time, and each call makes a new
     * SyncCommunityReader.
     */
    override fun dispose() = model.sync(
        app.language,
        app.account.id,
        app.sessionVersion,
        false,
        SyncCommunityReader(app),
    )
}
