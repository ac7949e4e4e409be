/*
 * A no-argument camera-button callback. On every call it hands the context, the permission
 * launcher, the take-picture launcher and the shared temporary URI state to
 * photoTranslateScreenOnCameraClick.
 */
package com.ralrerio.simul.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PhotoTranslateCameraClick(
    private val context: Context,
    private val cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraTempUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        photoTranslateScreenOnCameraClick(context, cameraPermLauncher, takePictureLauncher, cameraTempUri)
    }
}
