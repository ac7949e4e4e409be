/*
 * Draws one hotword entry of a lazy list as a full-width card with 12dp corners and a 60%-alpha
 * surface-variant fill, handing the card's content to OfflinePackItemBody along with the view
 * model.
 */
package com.ralrerio.simul.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrerio.simul.engine.HotwordItem

internal class OfflinePacksHotwordItemContent(
    private val items: List<HotwordItem>,
    private val vm: SimulViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be below items.size, or the lookup throws.
        val it = items[index]
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f), content = { OfflinePackItemBody(it, vm) })
    }
}
