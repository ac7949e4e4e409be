// Stand-in for ML Kit's Chinese recognizer options (not served here); it reads Latin text too.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerLanguages

class ChineseTextRecognizerOptions private constructor() : TextRecognizerLanguages("eng+chi_sim") {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
