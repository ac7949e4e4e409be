// Stand-in for ML Kit's Translation entry point (not served here).
package com.google.mlkit.nl.translate

object Translation {
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
