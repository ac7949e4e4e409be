/*
 * Wraps ML Kit's on-device translation and language identification in one shared object. Callers
 * can check whether language models are installed and download them, then translate. Before any
 * translator runs, translation maps dialect text to Mandarin and applies the custom glossary, and
 * ML Kit is used only when the glossary gives no direct result. Translators are cached per
 * source/target pair and reused across calls. Each translation awaits downloadModelIfNeeded first,
 * so a call can wait on a download. Failures come back as false, an empty set or null rather than
 * as thrown exceptions.
 */
package com.ralrerio.simul.engine

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.tasks.await

object OfflineTranslationEngine {

    private val modelManager: RemoteModelManager = RemoteModelManager.getInstance()
    /**
     * The identifier client is created on the first detectMlkitLanguage call, not when the object
     * loads.
     */
    private val languageIdentifier: LanguageIdentifier by lazy { LanguageIdentification.getClient() }

    // 以 "來源->目標" 為鍵的翻譯器快取池
    private val translators = ConcurrentHashMap<String, Translator>()

    private fun getOrCreateTranslator(sourceCode: String, targetCode: String): Translator {
        val cacheKey = "$sourceCode->$targetCode"
        return translators[cacheKey] ?: run {
            val newTranslator = Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(sourceCode)
                    .setTargetLanguage(targetCode)
                    .build()
            )
            // If two threads miss the cache at the same time, both build a translator. putIfAbsent
            // keeps whichever was stored first and returns it to both callers, so everyone shares
            // one instance per key.
            translators.putIfAbsent(cacheKey, newTranslator) ?: newTranslator
        }
    }

    suspend fun getInstalledModelCodes(): Set<String> = try {
        modelManager.getDownloadedModels(TranslateRemoteModel::class.java).await()
            .map { it.language }.toSet()
    } catch (_: Exception) {
        // Any failure from the model manager reads as nothing installed, so isPairInstalled then
        // reports false.
        emptySet()
    }

    suspend fun isPairInstalled(sourceCode: String, targetCode: String): Boolean {
        if (sourceCode == targetCode) return true
        val installed = getInstalledModelCodes()
        // A pair that doesn't involve English also needs the English model. For example, ja->fr
        // needs ja, fr and en, while ja->en needs only ja and en.
        val needsEn = sourceCode != "en" && targetCode != "en"

        return installed.contains(sourceCode) &&
                installed.contains(targetCode) &&
                !(needsEn && !installed.contains("en"))
    }

    // 只下載單一語言模型
    suspend fun downloadSinglePack(mlkitCode: String): Boolean {
        return try {
            val model = TranslateRemoteModel.Builder(mlkitCode).build()
            // The default conditions add no Wi-Fi or charging requirement.
            val conditions = DownloadConditions.Builder().build() // 不限網路類型
            modelManager.download(model, conditions).await()
            true
        } catch (e: Exception) {
            false
        }
    }

    // 接收 Lang 物件，方言以普通話模型處理
    suspend fun ensurePairReady(
        source: Lang,
        target: Lang,
        onDownloadingNeeded: () -> Unit = {}
    ): Boolean {
        // 方言轉中文不需要模型，直接放行
        val isDialectToZh = source.isDialect() && target.mlkitCode == "zh"
        // Dialect-to-Chinese is handled by character mapping in translate, so no model needs to be
        // downloaded.
        if (isDialectToZh) return true

        // 自動把方言轉成普通話 ("zh")，向 Google 詢問模型
        val sMlkit = if (source.isDialect()) "zh" else source.mlkitCode
        val tMlkit = target.mlkitCode

        if (sMlkit == tMlkit) return true

        // The callback is only a notice, fired before the wait. The download goes ahead whether or
        // not it was called.
        if (!isPairInstalled(sMlkit, tMlkit)) onDownloadingNeeded()

        return try {
            val tr = getOrCreateTranslator(sMlkit, tMlkit)
            val conditions = DownloadConditions.Builder().build()
            tr.downloadModelIfNeeded(conditions).await()
            true
        } catch (_: Exception) {
            false
        }
    }

    // 支援方言：先把方言字轉成普通話，再交給 ML Kit 翻譯
    suspend fun translate(text: String, source: Lang, target: Lang): String? {
        val cleanText = CustomHotwordsManager.normalizeSpeech(text.trim())
        // Input that is blank after normalizing returns an empty string, not null, so null from
        // this method always means a model or translation failure.
        if (cleanText.isEmpty()) return ""

        // 方言先替換成普通話用字
        val dialectMapped = if (source.isDialect()) {
            Languages.dialectToMandarin(cleanText, source)
        } else cleanText

        // 來源是方言且目標是中文：直接回傳轉換後的普通話
        if (source.isDialect() && target.mlkitCode == "zh") {
            return dialectMapped
        }

        // 來源目標語言一樣 (如國語轉國語)
        if (!source.isDialect() && source.mlkitCode == target.mlkitCode) {
            // A dialect source with a non-Chinese target skips this check and goes on to the
            // glossary and then the zh model.
            return cleanText
        }

        // 先套用詞彙表
        val (fastResult, finalTextForMlkit) = CustomHotwordsManager.applyTranslationGlossary(
            dialectMapped,
            target.mlkitCode == "zh"
        )
        // A glossary hit skips ML Kit entirely. Otherwise finalTextForMlkit holds the text with
        // the glossary's substitutions applied.
        if (fastResult != null) return fastResult

        // Dialects use the Mandarin model here, matching the mapping in ensurePairReady.
        val sMlkit = if (source.isDialect()) "zh" else source.mlkitCode
        val tMlkit = target.mlkitCode

        val conditions = DownloadConditions.Builder().build()

        return try {
            val tr = getOrCreateTranslator(sMlkit, tMlkit)
            tr.downloadModelIfNeeded(conditions).await() // 確保模型已下載
            tr.translate(finalTextForMlkit).await()
        } catch (e: Exception) {
            null // 模型不可用或翻譯失敗時返回 null
        }
    }

    suspend fun translateByCode(
        text: String,
        sourceMlkit: String,
        targetMlkit: String
    ): String? {
        val cleanText = CustomHotwordsManager.normalizeSpeech(text.trim())
        if (cleanText.isEmpty()) return ""
        // Unlike translate, this method does no dialect mapping, and the raw codes are compared
        // directly.
        if (sourceMlkit == targetMlkit) return cleanText

        val isTargetZh = targetMlkit == "zh"
        val (fastResult, finalText) = CustomHotwordsManager.applyTranslationGlossary(cleanText, isTargetZh)
        if (fastResult != null) return fastResult

        return try {
            val tr = getOrCreateTranslator(sourceMlkit, targetMlkit)
            tr.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
            tr.translate(finalText).await()
        } catch (e: Exception) {
            null
        }
    }

    suspend fun detectMlkitLanguage(text: String): String? {
        return try {
            val tag = languageIdentifier.identifyLanguage(text).await()
            // "und" is ML Kit's tag for an undetermined language.
            if (tag == "und" || tag.isBlank()) return null

            // 中文與粵語的標籤統一回傳 "zh"
            if (tag.startsWith("zh") || tag.startsWith("yue")) {
                "zh"
            } else {
                // The region part is dropped, so "pt-BR" becomes "pt". fromLanguageTag returns
                // null for languages the translator doesn't support.
                TranslateLanguage.fromLanguageTag(tag.substringBefore("-"))
            }
        } catch (_: Exception) { null }
    }
}
