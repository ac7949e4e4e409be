/*
 * Draws one language row of a lazy list in the same rounded, translucent card. It first checks the
 * UI state to tell OfflinePackInstallBody whether that language's pack is installed and whether it
 * is downloading.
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

import com.ralrerio.simul.engine.Lang

internal class OfflinePacksInstalledItemContent(
    private val items: List<Lang>,
    private val state: SimulUiState,
    private val vm: SimulViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val l = items[index]
        // Both flags are matched by mlkitCode, so each is true only when the state's set holds
        // that exact code. The two checks are independent, so both can be true at once.
        val isInst = state.installedPackCodes.contains(l.mlkitCode)
        val isDownloading = state.downloadingPackCodes.contains(l.mlkitCode)
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f), content = { OfflinePackInstallBody(isInst, isDownloading, vm, l) })
    }
}
