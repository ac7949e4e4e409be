/*
 * Loads an image from a content URI as a bitmap that is downscaled and rotated upright, then runs
 * ML Kit text recognition on it and returns each non-empty line with its box as fractions of the
 * bitmap size. A caller would normally pass the result of loadUprightBitmap into recognizeLines,
 * since recognition itself applies no rotation. Each recognizer is created lazily on first use and
 * then reused.
 */
package com.ralrerio.simul.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object OfflineOcrEngine {

    /**
     * The client is built only when the first image in its script arrives.
     */
    private val latinRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    private val chineseRecognizer by lazy {
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    private val japaneseRecognizer by lazy {
        TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
    }

    private val koreanRecognizer by lazy {
        TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
    }

    /**
     * The URI is opened three times: once for EXIF, once for bounds and once for pixels. It runs
     * on the IO dispatcher, and any exception yields null.
     */
    suspend fun loadUprightBitmap(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // A missing stream or orientation tag counts as normal orientation.
            val orientation = context.contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL

            // With inJustDecodeBounds set, only the outWidth and outHeight fields are filled, so
            // no pixels are allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

            var sampleSize = 1
            // coerceAtLeast(1) keeps the loop below from dividing by zero when bounds were not
            // read.
            val longestSide = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
            // The sample size doubles until the longest side fits within 2400; for example, 6000
            // px gives 6000, then 3000, then 1500, so sampleSize is 4.
            while (longestSide / sampleSize > 2400) sampleSize *= 2

            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: return@withContext null

            val matrix = Matrix()
            // If the decoded bitmap still exceeds 2400, it is scaled to exactly 2400, so 3000 px
            // gives 0.8. Values within 0.001 of 1 count as no scaling.
            val scale = minOf(1f, 2400f / maxOf(bitmap.width, bitmap.height).toFloat())
            if (scale < 0.999f) {
                matrix.postScale(scale, scale)
            }

            // Only the three plain rotations are handled, and mirrored orientations fall to 0.
            val rotation = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (rotation != 0f) matrix.postRotate(rotation)

            // When no transform is needed, the decoded bitmap is returned as is without a copy.
            if (rotation == 0f && scale >= 0.999f) {
                bitmap
            } else {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun recognizeLines(bitmap: Bitmap, preferredSourceId: String): List<PhotoTextLine> {
        val width = bitmap.width.toFloat().coerceAtLeast(1f)
        val height = bitmap.height.toFloat().coerceAtLeast(1f)
        val image = InputImage.fromBitmap(bitmap, 0)
        // Selection is by id prefix, so "en-US", "wuu-CN" and any unknown id fall to the Chinese
        // recognizer.
        val recognizer = when {
            preferredSourceId.startsWith("ja") -> japaneseRecognizer
            preferredSourceId.startsWith("ko") -> koreanRecognizer
            preferredSourceId.startsWith("zh") || preferredSourceId.startsWith("yue") -> chineseRecognizer
            preferredSourceId.startsWith("es") || preferredSourceId.startsWith("fr") ||
                preferredSourceId.startsWith("de") || preferredSourceId.startsWith("it") ||
                preferredSourceId.startsWith("pt") -> latinRecognizer
            else -> chineseRecognizer
        }
        // This suspends until the ML Kit task finishes, and a recognition failure is thrown here
        // to the caller.
        val visionText = recognizer.process(image).await()

        // The index counts only lines that are added, so ids run line_1, line_2 and so on without
        // gaps.
        var lineIndex = 0
        return buildList {
            visionText.textBlocks.forEach { block ->
                block.lines.forEach { line ->
                    val sourceText = line.text.trim()
                    // This return skips only the current line, and lines without a box or with
                    // blank text are dropped.
                    val box = line.boundingBox ?: return@forEach
                    if (sourceText.isEmpty()) return@forEach
                    // Positions are clamped to the range 0 to 1, and sizes have floors of 0.02 and
                    // 0.015; for example, a 10 px tall line in a 2400 px image gives 0.0042, which
                    // is raised to 0.015. left plus width can still exceed 1.
                    add(
                        PhotoTextLine(
                            id = "line_${++lineIndex}",
                            source = sourceText,
                            left = (box.left / width).coerceIn(0f, 1f),
                            top = (box.top / height).coerceIn(0f, 1f),
                            width = (box.width() / width).coerceIn(0.02f, 1f),
                            height = (box.height() / height).coerceIn(0.015f, 1f),
                        ),
                    )
                }
            }
        }
    }
}
