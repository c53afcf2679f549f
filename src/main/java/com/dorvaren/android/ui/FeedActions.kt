/*
 * Exposes HomeFeedActions under this name. It forwards the app model, the likes model, the feed
 * item and the topic, which may be null, unchanged.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.Composable

import com.dorvaren.android.AppModel
import com.dorvaren.android.FeedLikesModel
import com.dorvaren.android.TopicModel
import com.dorvaren.android.data.FeedItem

@Composable
internal fun FeedActions(
    model: AppModel,
    likes: FeedLikesModel,
    item: FeedItem,
    topic: TopicModel?
) = HomeFeedActions(model, likes, item, topic)
