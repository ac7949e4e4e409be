/*
 * Checks photo translation from the album and from the camera. It uses native graphics mode, so
 * the drawn bitmaps and the PNG encoding hold real pixels for the app to read text from. Each test
 * starts on the Photo tab. The test answers the app's activity requests itself: the album's
 * GET_CONTENT request gets a file URI, and the camera's capture request gets a picture written to
 * the URI the app passed as EXTRA_OUTPUT. It then waits until photoBusy is cleared.
 */
package com.ralrerio.simul

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PhotoTest {
    @get:Rule(order = 0)
    val fresh = FreshApplicationRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = viewModelOf(compose.activity)

    @Before
    fun openPhotoScreen() {
        compose.onNodeWithText("Photo").performClick()
    }

    /** A white picture with each line of text in black, as a camera would see a sign. */
    private fun drawPicture(out: OutputStream, vararg lines: String) {
        // The height grows with the number of lines: two lines give 900×320, and none give a blank
        // 900×120.
        val bitmap = Bitmap.createBitmap(900, 120 + 100 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        // The lines are drawn with baselines 100 px apart, at 110, 210, and so on, all starting 60
        // px from the left.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 110f + 100f * i, paint) }
        // use closes the stream once the PNG has been written.
        out.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun pickFromAlbum(vararg lines: String) {
        val file = File(app.cacheDir, "album.png")
        drawPicture(file.outputStream(), *lines)
        compose.onNodeWithText("Album").performClick()
        // Takes the request the app just started, checks that it is a content pick, and answers it
        // with the file's URI.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitFor { !vm.ui.value.photoBusy }
    }

    @Test
    fun twoLinesFromTheAlbumAreShownTranslated() {
        pickFromAlbum("GOOD MORNING", "THANK YOU")
        assertEquals(listOf("早上好", "谢谢"), vm.ui.value.photoLines.map { it.translated })
        // the photo's overlay and the row below it
        compose.onAllNodesWithText("谢谢").assertCountEquals(2)
        // Before "Show original" is pressed, only one node shows the source text.
        compose.onAllNodesWithText("THANK YOU").assertCountEquals(1)
        compose.onNodeWithText("Show original").performClick()
        compose.onAllNodesWithText("THANK YOU").assertCountEquals(2)
    }

    @Test
    fun aPictureWithoutTextSaysSo() {
        // With no lines, the picture is blank white.
        pickFromAlbum()
        assertEquals("No text found in this photo", vm.ui.value.photoStatus)
        assertEquals(emptyList<Any>(), vm.ui.value.photoLines)
    }

    @Test
    fun theCameraAsksForItsPermissionThenTranslatesTheShot() {
        compose.onNodeWithText("Camera").performClick()
        val permission = shadowOf(compose.activity).lastRequestedPermission
        // The camera asks for the CAMERA permission only.
        assertEquals(listOf(Manifest.permission.CAMERA), permission.requestedPermissions.toList())
        grant(Manifest.permission.CAMERA)
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitForIdle()

        val shot = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        @Suppress("DEPRECATION")
        val target = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The picture is written to the URI the app supplied before the result comes back.
        drawPicture(app.contentResolver.openOutputStream(target)!!, "HELLO")
        // The result carries no data, so the translated line must come from the picture at that
        // URI.
        shadowOf(compose.activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        compose.waitFor { !vm.ui.value.photoBusy }
        assertEquals(listOf("你好"), vm.ui.value.photoLines.map { it.translated })
    }
}
