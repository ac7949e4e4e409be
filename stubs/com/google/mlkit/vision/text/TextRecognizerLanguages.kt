// Part of the text recognition stand-in: every recognizer option names the Debian tesseract
// language data it reads with.
package com.google.mlkit.vision.text

abstract class TextRecognizerLanguages internal constructor(internal val tesseractLanguages: String)
