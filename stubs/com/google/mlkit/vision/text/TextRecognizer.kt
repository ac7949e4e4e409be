// Stand-in for ML Kit's on-device TextRecognizer (not served here; the served one needs Play
// services and native code that do not run under Robolectric). It hands the bitmap on to Debian's
// tesseract through tess4j and reports each text line with its box, all lines in one block.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.Tesseract
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val languages: String) {
    fun process(image: InputImage): Task<Text> = Tasks.call(worker) { recognize(image) }

    private fun recognize(image: InputImage): Text {
        // tesseract crashes the process on missing language data, so that is checked first.
        languages.split('+').forEach {
            check(File(TESSDATA, "$it.traineddata").isFile) { "no tesseract data for $it in $TESSDATA" }
        }
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val picture = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        picture.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        val tesseract = Tesseract().apply {
            setDatapath(TESSDATA)
            setLanguage(languages)
        }
        val lines = tesseract.getWords(picture, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE).map { word ->
            val box = word.boundingBox
            Text.Line(word.text.trimEnd('\n'), Rect(box.x, box.y, box.x + box.width, box.y + box.height))
        }
        return Text(if (lines.isEmpty()) emptyList() else listOf(Text.TextBlock(lines)))
    }

    private companion object {
        const val TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"
        val worker = Executors.newSingleThreadExecutor { Thread(it, "text-recognition").apply { isDaemon = true } }
    }
}
