// Stand-in for ML Kit's on-device Translator (not served here; no served package translates).
// It translates word by word from the small word list in stubs/mlkit-words.tsv, longest phrase
// first; words that are not in the list are kept as they are. Translation through a model that
// was never downloaded fails, as it does on a device.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager

class Translator internal constructor(private val options: TranslatorOptions) {
    private val models = RemoteModelManager.getInstance()

    // Pairs without English pivot through the English model, so it comes along.
    private val neededModels = listOf(options.sourceLanguage, options.targetLanguage, "en").distinct()

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void?> {
        if (neededModels.any { it !in WordList.languages }) {
            return Tasks.forException(IllegalArgumentException("no model for ${options.sourceLanguage}->${options.targetLanguage}"))
        }
        neededModels.forEach { models.download(TranslateRemoteModel.Builder(it).build(), conditions) }
        return Tasks.forResult(null)
    }

    fun translate(text: String): Task<String> {
        if (neededModels.any { !models.isDownloaded(it) }) {
            return Tasks.forException(IllegalStateException("model not downloaded"))
        }
        return Tasks.forResult(WordList.translate(text, options.sourceLanguage, options.targetLanguage))
    }
}
