/*
 * Keeps a user-editable list of hotword rules (term, aliases, translation, enabled flag) as a JSON
 * array in SharedPreferences, and uses the enabled ones to correct speech-recognition text and to
 * swap terms for translations. init must run first; it loads the flags and rules and compiles
 * three caches. Each edit goes through persist, which swaps in a new list, writes it
 * asynchronously and recompiles the caches, each sorted longest-first. normalizeSpeech and
 * applyTranslationGlossary read only the @Volatile caches and flags, so they need no lock while
 * the synchronized mutators replace whole lists.
 */
package com.ralrerio.simul.engine

import android.content.Context
import android.icu.text.Transliterator
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 自定义热词词典
 * - 维护热词、别称与译文，支持新增、开关、删除与恢复默认
 * - 提供语音文本纠错与译文术语表替换
 */
object CustomHotwordsManager {
    /**
     * SharedPreferences file name; the KEY_ constants below are entries inside it.
     */
    private const val PREF_FILE = "simul_hotwords_v1"
    private const val KEY_RULES = "rules_json"
    private const val KEY_FUZZY = "fuzzy_accent"
    private const val KEY_FILLERS = "strip_fillers"

    // 自带热词常用预设，作为默认安装时的初始状态（原始词种子）
    private val DEFAULT_ITEMS = listOf(
        HotwordItem(term = "点唱机", translation = "Jukebox", aliases = listOf("电唱机", "典唱机", "店唱机", "点仓机")),
        HotwordItem(term = "黑胶唱机", translation = "Turntable", aliases = listOf("黑椒唱机", "黑胶电唱机")),
        HotwordItem(term = "雅克火箭", translation = "Arkrocket", aliases = listOf("亚克火箭", "雅客火箭", "牙克火箭"))
    )

    // 常用两字词，保护其不被两字热词的拼音纠错替换
    private val PROTECTED_TWO_CHAR_WORDS = setOf(
        "的是", "这个", "那个", "什么", "怎么", "因为", "所以", "可以", "没有", "已经", 
        "现在", "时候", "知道", "觉得", "如果", "就是", "还是", "或者", "我们", "你们", 
        "他们", "自己", "一个", "一些", "一下", "一起", "这样", "那样", "哪里", "这里"
    )

    // 内存运行态
    @Volatile private var initialized = false
    /**
     * Holds the defaults before init, so snapshot shows them, but the caches stay empty until
     * rebuildCache runs, so normalizeSpeech changes nothing before init.
     */
    @Volatile private var rules: List<HotwordItem> = DEFAULT_ITEMS
    
    /**
     * Read on every pinyin comparison in normalizeSpeech, so toggling it takes effect on the next
     * call.
     */
    @Volatile var fuzzyAccentEnabled: Boolean = true
        private set
    
    /**
     * Only gates the filler-removal step, so its setter needs no cache rebuild.
     */
    @Volatile var stripFillersEnabled: Boolean = false
        private set

    // 由启用规则预先计算的缓存
    private data class CompiledPyRule(val term: String, val len: Int, val exactPy: List<String>, val fuzzyPy: List<String>)
    /**
     * (alias, term) pairs from enabled rules, longest alias first; the two caches below hold
     * per-character pinyin rules and (term, translation) pairs.
     */
    @Volatile private var cachedAliases: List<Pair<String, String>> = emptyList()
    @Volatile private var cachedPyRules: List<CompiledPyRule> = emptyList()
    @Volatile private var cachedGlossary: List<Pair<String, String>> = emptyList()

    @Synchronized
    fun init(context: Context) {
        /**
         * Later calls return at once, so a second init does not reload preferences.
         */
        if (initialized) return
        
        val prefs = context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        fuzzyAccentEnabled = prefs.getBoolean(KEY_FUZZY, true)
        stripFillersEnabled = prefs.getBoolean(KEY_FILLERS, false)
        
        val jsonStr = prefs.getString(KEY_RULES, null)
        /**
         * A missing or blank value stores the defaults. Stored JSON that parses to nothing (bad
         * JSON or only blank terms) falls back to defaults in memory without overwriting the
         * stored value.
         */
        rules = if (jsonStr.isNullOrBlank()) {
            // 第一次加载，存入默认规则
            prefs.edit().putString(KEY_RULES, encodeJson(DEFAULT_ITEMS)).apply()
            DEFAULT_ITEMS
        } else {
            parseJson(jsonStr).ifEmpty { DEFAULT_ITEMS }
        }
        
        rebuildCache()
        initialized = true
    }

    /**
     * Each edit assigns a fresh list rather than mutating this one, so a snapshot the caller holds
     * stays as it was.
     */
    fun snapshot(): List<HotwordItem> = rules

    @Synchronized
    fun setFuzzyAccent(context: Context, enabled: Boolean) {
        fuzzyAccentEnabled = enabled
        context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FUZZY, enabled).apply()
        rebuildCache()
    }

    @Synchronized
    fun setStripFillers(context: Context, enabled: Boolean) {
        stripFillersEnabled = enabled
        context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FILLERS, enabled).apply()
    }

    // ================= UI 编辑管理接口 =================

    @Synchronized
    fun addRule(context: Context, term: String, translation: String, aliasesRaw: String) {
        val cleanTerm = term.trim()
        // A blank term is ignored silently, with nothing persisted.
        if (cleanTerm.isEmpty()) return
        
        val cleanTrans = translation.trim()
        // 支持中英文逗号、顿号、中英文分号分隔别称
        val cleanAliases = aliasesRaw.replace("，", ",").replace("、", ",").replace("；", ",").replace(";", ",")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals(cleanTerm, ignoreCase = true) }
            
        val updatedList = rules.toMutableList()
        
        // 如果已存在则合并更新，否则新增
        val existingIndex = updatedList.indexOfFirst { it.term.equals(cleanTerm, ignoreCase = true) }
        // A case-insensitive match updates the existing rule in place. It takes the new spelling
        // of the term, overwrites the translation even when the new one is blank, appends only
        // unseen aliases and re-enables the rule. A new rule goes to the head of the list.
        if (existingIndex >= 0) {
            val old = updatedList[existingIndex]
            val mergedAliases = (old.aliases + cleanAliases).distinct()
            updatedList[existingIndex] = old.copy(term = cleanTerm, translation = cleanTrans, aliases = mergedAliases, enabled = true)
        } else {
            updatedList.add(0, HotwordItem(term = cleanTerm, aliases = cleanAliases, translation = cleanTrans, enabled = true))
        }
        
        persist(context, updatedList)
    }

    @Synchronized
    fun toggleRule(context: Context, id: String) {
        // An unknown id leaves the list unchanged, but it is still written out.
        val updatedList = rules.map {
            if (it.id == id) it.copy(enabled = !it.enabled) else it
        }
        persist(context, updatedList)
    }

    @Synchronized
    fun deleteRule(context: Context, id: String) {
        val updatedList = rules.filter { it.id != id }
        persist(context, updatedList)
    }

    @Synchronized
    fun restoreDefaults(context: Context) {
        val updatedList = rules.toMutableList()
        // 将默认热词加回词典头部，如果已存在不重复加
        for (d in DEFAULT_ITEMS.reversed()) {
            if (!updatedList.any { it.term == d.term }) {
                updatedList.add(0, d)
            }
        }
        persist(context, updatedList)
    }

    /**
     * The in-memory list is set before the asynchronous apply, so readers see the change even if
     * the disk write has not finished.
     */
    private fun persist(context: Context, updated: List<HotwordItem>) {
        rules = updated
        context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_RULES, encodeJson(updated)).apply()
        rebuildCache()
    }

    private fun rebuildCache() {
        // Disabled rules are left out of all three caches.
        val activeRules = rules.filter { it.enabled }
        val aliasList = mutableListOf<Pair<String, String>>()
        val pyRuleList = mutableListOf<CompiledPyRule>()
        val glossaryList = mutableListOf<Pair<String, String>>()

        for (item in activeRules) {
            val targetTerm = item.term.trim()
            if (targetTerm.isEmpty()) continue
            
            // 1. 如果有对应的专有译文，注册到译文术语表中
            if (item.translation.isNotBlank()) {
                glossaryList.add(Pair(targetTerm, item.translation.trim()))
            }

            // 2. 注册别称直替表
            for (alias in item.aliases) {
                val a = alias.trim()
                if (a.isNotEmpty() && a != targetTerm) {
                    aliasList.add(Pair(a, targetTerm))
                }
            }

            // 3. 注册拼音纠错表 (仅当热词全中文且 >= 2字时被纳入拼音匹配)
            if (targetTerm.length >= 2 && targetTerm.all { isHan(it) } && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val exact = targetTerm.map { hanPinyin(it, false) }
                // For 点唱机, exact is ["dian", "chang", "ji"] and fuzzy is ["dian", "cang", "ji"].
                val fuzzy = targetTerm.map { hanPinyin(it, true) }
                pyRuleList.add(CompiledPyRule(targetTerm, targetTerm.length, exact, fuzzy))
            }
        }

        // 按长度降序排列（例如三字词优先于两字词的子串匹配）
        cachedAliases = aliasList.sortedByDescending { it.first.length }
        cachedPyRules = pyRuleList.sortedByDescending { it.len }
        // 术语表按照长度降序，防止短词破坏长词
        cachedGlossary = glossaryList.sortedByDescending { it.first.length }
    }

    // ================= 语音文本规范化 =================

    fun normalizeSpeech(raw: String): String {
        // Steps run in order, each working on the previous step's output.
        if (raw.isEmpty()) return raw
        var result = raw

        // 第一步：过滤口头语气词
        if (stripFillersEnabled) {
            // Matches are literal and remove every occurrence; for example, "嗯，好的" becomes "好的".
            // Only the doubled "那个那个" is removed, not a single 那个.
            val fillers = listOf("那个那个", "就是就是", "呃，", "呃,", "嗯，", "嗯,", "啊，")
            for (f in fillers) {
                if (result.contains(f)) {
                    result = result.replace(f, "")
                }
            }
        }

        // 第二步：别称忽略大小写直替
        for ((alias, term) in cachedAliases) {
            // The cheap contains check skips building a Regex. The escaped pattern treats the
            // alias as plain text, and a later alias may match text that an earlier replacement
            // produced.
            if (result.contains(alias, ignoreCase = true)) {
                result = Regex(Regex.escape(alias), RegexOption.IGNORE_CASE).replace(result, term)
            }
        }

        // 第三步：拼音纠错（可选模糊口音）
        val rules = cachedPyRules
        if (rules.isNotEmpty() && result.length >= 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 如果句子中不包含任何中文，直接跳过
            var found = false
            for (c in result) {
                if (isHan(c)) { found = true; break }
            }
            // Returning here still returns the result of the filler and alias steps.
            if (!found) return result

            val sb = StringBuilder()
            var i = 0
            // Greedy left-to-right scan. At each position, rules are tried longest first; the
            // first rule that matches consumes its length, and otherwise one character is copied.
            while (i < result.length) {
                var matchedTerm = false
                
                // 按长度降序依次尝试规则
                for (rule in rules) {
                    val len = rule.len
                    if (i + len > result.length) continue
                    
                    val substr = result.substring(i, i + len)
                    // A window holding any non-Han character is skipped, so a term never matches
                    // across punctuation, digits or Latin letters.
                    if (!substr.all { isHan(it) }) continue
                    
                    // Text that already equals the term is kept and consumed, so a shorter rule
                    // cannot rewrite part of it.
                    if (substr == rule.term) {
                        sb.append(substr)
                        i += len
                        matchedTerm = true
                        break
                    }

                    // 保护两字词（如“的是”、“这个”）不被拼音纠错替换
                    if (len == 2 && PROTECTED_TWO_CHAR_WORDS.contains(substr)) {
                        continue
                    }

                    // 模糊音仅用于三字及以上热词，否则要求拼音完全一致
                    val useFuzzy = fuzzyAccentEnabled && rule.len >= 3
                    // Pinyin is worked out per window and rule, each call fetching a
                    // Transliterator.
                    val pySubstr = substr.map { hanPinyin(it, useFuzzy) }
                    val pyRule = if (useFuzzy) rule.fuzzyPy else rule.exactPy
                    
                    var allMatch = true
                    for (j in 0 until len) {
                        if (pySubstr[j] != pyRule[j]) {
                            allMatch = false
                            break
                        }
                    }
                    
                    if (allMatch) {
                        sb.append(rule.term)
                        i += len
                        matchedTerm = true
                        break
                    }
                }
                
                // When no rule matched, exactly one character is copied, so the scan always
                // advances.
                if (!matchedTerm) {
                    sb.append(result[i])
                    i += 1
                }
            }
            result = sb.toString()
        }

        return result
    }

    /**
     * 译文术语表处理（目标语言为中文时不处理）。
     * 如果去除首尾标点后整句与某热词一致，返回 Pair(该词译文, 原文)；
     * 否则将文中出现的热词替换为两侧加空格的译文，返回 Pair(null, 处理后文本)。
     */
    fun applyTranslationGlossary(text: String, isTargetChinese: Boolean): Pair<String?, String> {
        // A blank text or a Chinese target comes back unchanged, with a null translation.
        if (text.isBlank() || isTargetChinese) return Pair(null, text)
        val glossary = cachedGlossary
        if (glossary.isEmpty()) return Pair(null, text)

        // For example, "点唱机。" trims to "点唱机" and returns Pair("Jukebox", "点唱机。"), with the
        // original text as the second value.
        val trimText = text.trim().trim('。', '，', '！', '？', '.', ',', '!', '?')
        
        // 1. 整句完全匹配，直接返回译文
        for ((term, trans) in glossary) {
            if (trimText.equals(term, ignoreCase = true)) {
                return Pair(trans, text)
            }
        }

        // 2. 部分匹配，替换文中的专有名词
        var processed = text
        // Longest terms first, case-insensitive; "我喜欢点唱机音乐" becomes "我喜欢 Jukebox 音乐".
        for ((term, trans) in glossary) {
            if (processed.contains(term, ignoreCase = true)) {
                // 将原词替换为译文，两侧加空格
                processed = Regex(Regex.escape(term), RegexOption.IGNORE_CASE).replace(processed, " $trans ")
            }
        }
        return Pair(null, processed)
    }

    // ================= Android API Hanzi to Pinyin 辅助 =================
    private fun hanPinyin(ch: Char, fuzzy: Boolean): String {
        // Below API 29, the character itself stands in for its pinyin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return ch.toString()
        // Han-Latin gives toned pinyin; NFD splits off the tone marks, which the Remove filter
        // then drops before lowercasing. Any exception falls back to the raw character.
        val py = try {
            // 使用 Android ICU 内置的汉字转拼音（去声调、小写）
            val transliterator = Transliterator.getInstance(
                "Han-Latin; NFD; [:Nonspacing Mark:] Remove; Lower()"
            )
            transliterator.transliterate(ch.toString()).trim()
        } catch (e: Exception) {
            ch.toString()
        }
        
        // Only one initial change applies (zh, ch, sh, then l), then at most one final. For
        // example, "sheng" becomes "seng" and then "sen", and "ling" becomes "ning" and then
        // "nin".
        if (!fuzzy) return py
        
        // 模糊音归一化
        var modified = py
        // zh/ch/sh -> z/c/s, l -> n
        if (modified.startsWith("zh")) modified = "z" + modified.drop(2)
        else if (modified.startsWith("ch")) modified = "c" + modified.drop(2)
        else if (modified.startsWith("sh")) modified = "s" + modified.drop(2)
        else if (modified.startsWith("l")) modified = "n" + modified.drop(1)
        
        // ing -> in, eng -> en
        if (modified.endsWith("ing")) modified = modified.dropLast(3) + "in"
        else if (modified.endsWith("eng")) modified = modified.dropLast(3) + "en"
        
        return modified
    }

    // ================= JSON 序列化助手 =================
    private fun encodeJson(items: List<HotwordItem>): String {
        // Writes every field of each item, aliases as a nested array, so parseJson can rebuild the
        // list.
        val arr = JSONArray()
        for (item in items) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("term", item.term)
            obj.put("translation", item.translation)
            obj.put("enabled", item.enabled)
            
            val aliasArr = JSONArray()
            for (a in item.aliases) aliasArr.put(a)
            obj.put("aliases", aliasArr)
            
            arr.put(obj)
        }
        return arr.toString()
    }

    private fun parseJson(raw: String): List<HotwordItem> {
        return try {
            val arr = JSONArray(raw)
            val list = mutableListOf<HotwordItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Missing aliases give an empty list. An entry without an id gets a fresh random
                // UUID on every parse.
                val aliasesArr = obj.optJSONArray("aliases")
                val aliases = mutableListOf<String>()
                if (aliasesArr != null) {
                    for (j in 0 until aliasesArr.length()) {
                        aliases.add(aliasesArr.optString(j))
                    }
                }
                list.add(
                    HotwordItem(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        term = obj.optString("term", ""),
                        translation = obj.optString("translation", ""),
                        aliases = aliases,
                        enabled = obj.optBoolean("enabled", true)
                    )
                )
            }
            // Blank terms are dropped, and any parse failure yields an empty list, which init
            // replaces with the defaults.
            list.filter { it.term.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun isHan(c: Char): Boolean {
        // Covers the CJK Unified Ideographs block and Extension A. Supplementary-plane ideographs
        // arrive as surrogate Chars and are never counted as Han.
        return c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF
    }
}
