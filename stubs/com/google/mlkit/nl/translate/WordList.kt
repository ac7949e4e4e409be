// Part of the Translator stand-in: reads stubs/mlkit-words.tsv (one column per language code,
// one row per word or phrase) and translates text through it.
package com.google.mlkit.nl.translate

internal object WordList {
    private val header: List<String>
    private val rows: List<List<String>>

    init {
        val lines = WordList::class.java.getResourceAsStream("/mlkit-words.tsv")!!
            .bufferedReader(Charsets.UTF_8).readLines().filter { it.isNotBlank() }
        header = lines.first().split('\t')
        rows = lines.drop(1).map { it.split('\t') }
    }

    val languages: Set<String> get() = header.toSet()

    private fun spaced(lang: String) = lang != "zh" && lang != "ja"

    fun translate(text: String, source: String, target: String): String {
        val from = header.indexOf(source)
        val to = header.indexOf(target)
        // (phrase in the source language, its translation), longest phrase first
        val entries = rows.mapNotNull { row ->
            val key = row.getOrNull(from).orEmpty()
            val value = row.getOrNull(to).orEmpty()
            if (key.isEmpty()) null else key to value
        }.sortedByDescending { it.first.length }
        val out = StringBuilder()
        var lastWasWord = false
        var i = 0
        while (i < text.length) {
            val hit = entries.firstOrNull { (key, _) ->
                text.regionMatches(i, key, 0, key.length, ignoreCase = true) &&
                    (!spaced(source) || (!text.isLetterAt(i - 1) && !text.isLetterAt(i + key.length)))
            }
            if (hit != null) {
                // An empty cell is a word the target language leaves out, such as "the" in Chinese.
                if (hit.second.isNotEmpty()) {
                    if (lastWasWord && spaced(target)) out.append(' ')
                    out.append(hit.second)
                    lastWasWord = true
                }
                i += hit.first.length
            } else {
                val c = text[i]
                // Spaces between words vanish in Chinese and Japanese output.
                if (!(c == ' ' && !spaced(target) && lastWasWord)) out.append(c)
                lastWasWord = lastWasWord && c == ' ' && !spaced(target)
                i++
            }
        }
        return out.toString().trim()
    }

    private fun String.isLetterAt(index: Int) = index in indices && this[index].isLetter()
}
