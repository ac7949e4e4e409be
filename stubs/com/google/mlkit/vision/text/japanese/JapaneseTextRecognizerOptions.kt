// Stand-in for ML Kit's Japanese recognizer options (not served here); it reads Latin text too.
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerLanguages

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerLanguages("jpn+eng") {
    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
