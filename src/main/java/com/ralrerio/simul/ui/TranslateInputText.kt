package com.ralrerio.simul.ui

import android.app.Application
import com.ralrerio.simul.R
import com.ralrerio.simul.engine.CantoneseToMandarin
import com.ralrerio.simul.engine.Lang
import com.ralrerio.simul.engine.Languages
import com.ralrerio.simul.engine.OfflineTranslationEngine
import kotlinx.coroutines.flow.update

/**
 * Translate whatever text is in the input box, auto-detecting its language
 * (ML Kit) and translating to the chosen target.
 *
 * Text containing Cantonese cue characters is converted to Mandarin first
 * and then translated from "zh". When the detected language equals the
 * target, the target swaps to the one matching the selected source.
 */
suspend fun translateInputText(raw: String, model: SimulViewModel, ctx: Application) {
    // Characters that mark the text as Cantonese.
    val cueChars = "\u4f62\u55ba\u5514\u5187\u5605\u5497\u5572\u5622\u4e5c\u7540\u569f\u55f0\u5481\u7747\u6435\u63fe\u651e\u7793\u8ad7\u8c02\u50be\u503e\u5569\u558e\u35ce"
    // A single cue character is enough; such text skips language detection and is always treated
    // as Chinese.
    val hasCues = raw.any { it in cueChars }

    val target: Lang = Languages.targetById(model._ui.value.textTargetId)
    val mlkit = when {
        hasCues -> "zh"
        else -> OfflineTranslationEngine.detectMlkitLanguage(raw)
    }

    // Swap mode: if the detected source equals the target, pick the target
    // that matches the selected source language.
    val effectiveTarget = if (!hasCues && mlkit != null && mlkit == target.mlkitCode) {
        val counterpartMlkit = Languages.sourceById(model._ui.value.sourceId).mlkitCode
        val counterpart = Languages.targets.find { it.mlkitCode == counterpartMlkit }
        // Keeps the original target when no target matches the selected source, or when that match
        // is the detected language itself.
        if (counterpart != null && counterpart.mlkitCode != mlkit) {
            // The swap is written back to UI state, so it persists for later translations.
            model._ui.update { it.copy(textTargetId = counterpart.id) }
            counterpart
        } else target
    } else target

    val result: String? = if (hasCues) {
        val mand = CantoneseToMandarin.convert(raw)
        // Converted text is returned as is when the target is already Chinese.
        if (effectiveTarget.mlkitCode != "zh") {
            OfflineTranslationEngine.translateByCode(mand, "zh", effectiveTarget.mlkitCode)
        } else mand
    } else {
        OfflineTranslationEngine.translateByCode(
            raw,
            mlkit ?: Languages.sourceById(model._ui.value.sourceId).mlkitCode,
            effectiveTarget.mlkitCode
        )
    }
    model.refreshInstalledPacks()
    // A null result shows the failure message, and textBusy is cleared either way.
    model._ui.update {
        it.copy(
            textOutput = result ?: ctx.getString(R.string.status_pack_failed),
            textOutputLangId = effectiveTarget.id,
            textBusy = false
        )
    }
}
