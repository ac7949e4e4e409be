// Stand-in for ML Kit's TranslateRemoteModel (not served here): one language's translation model.
package com.google.mlkit.nl.translate

class TranslateRemoteModel private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build(): TranslateRemoteModel = TranslateRemoteModel(language)
    }
}
