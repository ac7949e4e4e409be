// Stand-in for ML Kit's TranslatorOptions (not served here): the language pair of a Translator.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build(): TranslatorOptions = TranslatorOptions(source, target)
    }
}
