// Stand-in for ML Kit's Korean recognizer options (not served here); it reads Latin text too.
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerLanguages

class KoreanTextRecognizerOptions private constructor() : TextRecognizerLanguages("kor+eng") {
    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
