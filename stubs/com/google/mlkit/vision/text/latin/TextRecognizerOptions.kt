// Stand-in for ML Kit's Latin-script recognizer options (not served here).
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerLanguages

class TextRecognizerOptions private constructor() : TextRecognizerLanguages("eng") {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
