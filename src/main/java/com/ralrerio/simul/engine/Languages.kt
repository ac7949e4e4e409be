/*
 * Defines the fixed lists of source and target languages, derives the dialect and downloadable
 * pack lists from them, and resolves stored ids back to entries with a fallback to each list's
 * first element. Text in a dialect source is sent through a dialect-specific converter, while all
 * other text passes through unchanged.
 */
package com.ralrerio.simul.engine

import com.ralrerio.simul.R
import java.util.Locale

object Languages {
    /**
     * Source ids carry a region, such as "en-US". The three Chinese entries all pass "zh" as the
     * fifth argument and differ in the fourth.
     */
    val sources: List<Lang> = listOf(
        Lang("en-US", R.string.lang_en, "English", "en-US", "en", Locale.US),
        Lang("ja-JP", R.string.lang_ja, "日本語", "ja-JP", "ja", Locale.JAPAN),
        Lang("ko-KR", R.string.lang_ko, "한국어", "ko-KR", "ko", Locale.KOREA),
        Lang("es-ES", R.string.lang_es, "Español", "es-ES", "es", Locale.forLanguageTag("es-ES")),
        Lang("fr-FR", R.string.lang_fr, "Français", "fr-FR", "fr", Locale.FRANCE),
        Lang("de-DE", R.string.lang_de, "Deutsch", "de-DE", "de", Locale.GERMANY),
        Lang("it-IT", R.string.lang_it, "Italiano", "it-IT", "it", Locale.ITALY),
        Lang("pt-BR", R.string.lang_pt, "Português", "pt-BR", "pt", Locale.forLanguageTag("pt-BR")),
        Lang("zh-CN", R.string.lang_zh, "中文", "cmn-Hans-CN", "zh", Locale.SIMPLIFIED_CHINESE),
        Lang("yue-CN", R.string.lang_yue, "粵語", "yue-Hant-HK", "zh", Locale.forLanguageTag("yue-HK")),
        Lang("wuu-CN", R.string.lang_wuu, "上海话", "wuu-Hans-CN", "zh", Locale.SIMPLIFIED_CHINESE),
    )

    /**
     * Target ids are short, such as "en". Putting "zh-Hans" first makes it the fallback in
     * targetById.
     */
    val targets: List<Lang> = listOf(
        Lang("zh-Hans", R.string.lang_zh, "中文", "cmn-Hans-CN", "zh", Locale.SIMPLIFIED_CHINESE),
        Lang("en", R.string.lang_en, "English", "en-US", "en", Locale.US),
        Lang("ja", R.string.lang_ja, "日本語", "ja-JP", "ja", Locale.JAPAN),
        Lang("ko", R.string.lang_ko, "한국어", "ko-KR", "ko", Locale.KOREA),
        Lang("es", R.string.lang_es, "Español", "es-ES", "es", Locale.forLanguageTag("es-ES")),
        Lang("fr", R.string.lang_fr, "Français", "fr-FR", "fr", Locale.FRANCE),
        Lang("de", R.string.lang_de, "Deutsch", "de-DE", "de", Locale.GERMANY),
        Lang("it", R.string.lang_it, "Italiano", "it-IT", "it", Locale.ITALY),
        Lang("pt", R.string.lang_pt, "Português", "pt-BR", "pt", Locale.forLanguageTag("pt-BR")),
    )

    /**
     * This is computed once during object initialization and reads sources, so it must stay
     * declared after sources or it would see an uninitialized list.
     */
    val dialectPacks: List<Lang> = sources.filter { it.isDialect() }
    val downloadablePacks: List<Lang> = targets

    /**
     * The Cantonese check runs before the Shanghainese one, and any other language returns raw as
     * is.
     */
    fun dialectToMandarin(raw: String, lang: Lang): String = when {
        lang.isCantonese -> CantoneseToMandarin.convert(raw)
        lang.isShanghainese -> ShanghaineseToMandarin.convert(raw)
        else -> raw
    }

    /**
     * An unknown id gives the first entry, "en-US" here and "zh-Hans" in targetById. Passing a
     * source id such as "ja-JP" to targetById therefore falls back to "zh-Hans".
     */
    fun sourceById(id: String): Lang = sources.firstOrNull { it.id == id } ?: sources.first()
    fun targetById(id: String): Lang = targets.firstOrNull { it.id == id } ?: targets.first()
}
