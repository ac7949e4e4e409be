package com.ralrerio.simul.ui

import android.app.Application
import android.net.Uri
import com.ralrerio.simul.R
import com.ralrerio.simul.engine.CantoneseToMandarin
import com.ralrerio.simul.engine.Languages
import com.ralrerio.simul.engine.OfflineOcrEngine
import com.ralrerio.simul.engine.OfflineTranslationEngine
import com.ralrerio.simul.engine.PhotoTextLine
import kotlinx.coroutines.flow.update

internal suspend fun SimulViewModel.processPhotoUri(ctx: Application, uri: Uri, gen: Int) {
    val bitmap = OfflineOcrEngine.loadUprightBitmap(ctx, uri)
    // Stop if another photo was submitted while the bitmap loaded, since a newer photoGen means
    // this result is stale and must not reach the UI.
    if (gen != photoGen) return
    if (bitmap == null) {
        _ui.update { it.copy(photoBusy = false, photoStatus = ctx.getString(R.string.photo_no_text)) }
        return
    }
    _ui.update { it.copy(photoBitmap = bitmap) }
    val recognized: List<PhotoTextLine> = try {
        OfflineOcrEngine.recognizeLines(bitmap, _ui.value.sourceId)
    } catch (_: Exception) {
        emptyList()
    }
    if (gen != photoGen) return
    if (recognized.isEmpty()) {
        _ui.update { it.copy(photoBusy = false, photoStatus = ctx.getString(R.string.photo_no_text)) }
        return
    }
    _ui.update {
        it.copy(photoLines = recognized, photoStatus = ctx.getString(R.string.photo_translating))
    }

    // Translate each recognized line into the current target language. When the captured text
    // looks like Cantonese, treat it as Chinese and convert it to Mandarin on-device; otherwise
    // auto-detect its language and fall back to the declared source language.
    val combined = recognized.joinToString(" ") { it.source }
    // Detection runs once over all lines joined, so every line shares the same source code.
    val looksCantonese = combined.any {
        // A single character from this fixed set marks the whole text as Cantonese.
        it in "\u4f62\u55ba\u5514\u5187\u5605\u5497\u5572\u5622\u4e5c\u7540\u569f\u55f0\u5481\u7747\u6435\u63fe\u651e\u7793"
    }
    val srcCode = when {
        looksCantonese -> "zh"
        else -> OfflineTranslationEngine.detectMlkitLanguage(combined)
            ?: Languages.sourceById(_ui.value.sourceId).mlkitCode
    }
    val dstCode = Languages.targetById(_ui.value.targetId).mlkitCode
    val translated = recognized.map { line ->
        val out = when {
            // Cantonese into Chinese: convert deterministically, no MT model needed.
            looksCantonese && dstCode == "zh" -> CantoneseToMandarin.convert(line.source)
            // When source and target match, the text is kept unchanged.
            srcCode == dstCode -> line.source
            else -> {
                // Cantonese source: MT sees its Mandarin conversion.
                val src = if (looksCantonese) CantoneseToMandarin.convert(line.source) else line.source
                // If translation returns null, the recognized text is shown as is.
                OfflineTranslationEngine.translateByCode(src, srcCode, dstCode) ?: line.source
            }
        }
        line.copy(translated = out)
    }
    // This runs even when the request was superseded; only the UI write below is guarded.
    refreshInstalledPacks()
    if (gen == photoGen) {
        _ui.update { it.copy(photoLines = translated, photoBusy = false, photoStatus = "") }
    }
}
