// Stand-in for ML Kit's TextRecognition entry point (not served here).
package com.google.mlkit.vision.text

object TextRecognition {
    fun getClient(options: TextRecognizerLanguages): TextRecognizer = TextRecognizer(options.tesseractLanguages)
}
