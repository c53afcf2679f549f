/*
 * Renders the scaffold's body, picking one screen in priority order: the newest public entry, then
 * a tag timeline, then the reader, then the selected tab. Every screen except the reader sits
 * inside a SaveableStateProvider with its own key, so saveable state survives switching away and
 * back.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.MarketModel
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.TopicModel

internal class AppScaffoldContent(
    private val model: AppModel,
    private val stateHolder: SaveableStateHolder,
    private val topic: TopicModel,
    private val topicStateKey: String?,
    private val reading: Boolean,
    private val market: MarketModel,
    private val sourcing: SourcingModel,
    private val community: CommunityModel,
    private val tabs: List<String>,
    private val zh: Boolean
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override operator fun invoke(
        padding: PaddingValues
    ) {
                    // The scaffold padding is applied and then consumed, so inset-aware children
                    // do not add the same system-bar space a second time.
                    Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding), contentAlignment = Alignment.TopStart) {
                    // The branch order sets precedence: if a public entry exists and a tag is also
                    // set, only the entry is shown.
                    if (model.publicEntries.isNotEmpty()) {
                        val entry = model.publicEntries.last()
                        val index = model.publicEntries.lastIndex
                        // Only the last entry renders, but keying by serial gives each entry its
                        // own saved state, so an earlier entry gets its state back once the newer
                        // one is removed.
                        stateHolder.SaveableStateProvider("public:${entry.serial}") {
                            publicEntryContent(entry, model, index)
                        }
                    } else if (topic.tag != null) {
                        // This throws if a tag is set while topicStateKey is null, so callers must
                        // supply a key whenever the tag is non-null.
                        stateHolder.SaveableStateProvider(requireNotNull(topicStateKey)) {
                            TagTimeline(topic, model)
                        }
                    } else if (reading) {
                        // The reader has no provider here, so this holder does not keep its
                        // saveable state.
                        Reader(model)
                    } else {
                        when (model.selectedTab) {
                            // The key includes viewScope, so each scope keeps separate home state;
                            // switching scope shows that scope's own remembered state.
                            0 -> stateHolder.SaveableStateProvider("home:${model.viewScope}") {
                                HomeScreen(model)
                            }
                            1 -> stateHolder.SaveableStateProvider("markets") {
                                MarketScreen(market)
                            }
                            2 -> stateHolder.SaveableStateProvider("sourcing") {
                                Sourcing(sourcing, model)
                            }
                            3 -> stateHolder.SaveableStateProvider("community") {
                                Community(community, model)
                            }
                            4 -> stateHolder.SaveableStateProvider("account") {
                                MemberScreen(model)
                            }
                            else -> Column(
                                Modifier.fillMaxSize().padding(20.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // This fallback covers any selected tab other than 0 to 4, and the
                                // lookup throws if the index falls outside tabs.
                                Text(tabs[model.selectedTab], style = Tokens.title)
                                Spacer(Modifier.height(12.dp))
                                Text(if (zh) "此功能暂未开放" else "This feature is not available yet", color = Tokens.secondary, style = Tokens.body)
                            }
                        }
                    }
                    }
    }
}
