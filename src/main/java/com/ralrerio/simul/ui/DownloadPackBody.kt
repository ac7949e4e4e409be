/*
 * Finishes a language-pack download, then refreshes installed codes and clears the pack's
 * downloading flag in UI state.
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.OfflineTranslationEngine
import kotlinx.coroutines.flow.update

internal suspend fun SimulViewModel.downloadPackBody(mlkitCode: String) {
    OfflineTranslationEngine.downloadSinglePack(mlkitCode)
    // Installed codes are re-read from the engine rather than adding mlkitCode, so the set matches
    // the engine's report.
    val installed = OfflineTranslationEngine.getInstalledModelCodes()
    _ui.update {
        it.copy(installedPackCodes = installed, downloadingPackCodes = it.downloadingPackCodes - mlkitCode)
    }
}
