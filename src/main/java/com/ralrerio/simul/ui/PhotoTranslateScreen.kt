/*
 * Lets the user take a photo or pick one from the gallery, and hands its Uri to processPhotoUri.
 * It then draws the resulting bitmap with each recognised line laid over it, and lists the lines
 * below. The camera path needs the CAMERA permission and a cache file exposed through
 * FileProvider. The temporary Uri is held in remembered state because the TakePicture result
 * reports only success. When the permission is granted later, the permission callback reruns the
 * camera click, so the same flow continues.
 */
package com.ralrerio.simul.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.ralrerio.simul.R
import java.io.File

/**
 * The camera button: CAMERA is asked for first; with it, a temp file in the cache is handed to the
 * camera through the FileProvider and its Uri kept in cameraTempUri for the result.
 */
fun photoTranslateScreenOnCameraClick(
    context: Context,
    cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraTempUri: MutableState<Uri?>,
) {
    // Without the permission, only the request is launched; the photo is taken on a later call
    // that passes this check.
    if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    // mkdirs() creates the camera folder on first use and changes nothing when it exists. Each
    // press creates a new, uniquely named file.
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    // The authority must match a FileProvider declared for this package; otherwise getUriForFile
    // throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File.createTempFile("photo_", ".jpg", dir))
    // Stored before launching because the result callback receives only a Boolean.
    cameraTempUri.value = uri
    takePictureLauncher.launch(uri)
}

@Composable
fun PhotoTranslateScreen(state: SimulUiState, vm: SimulViewModel) {
    val context = LocalContext.current
    val cameraTempUri = remember { mutableStateOf<Uri?>(null) }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = cameraTempUri.value
        // A cancelled capture, or a missing stored Uri, does nothing.
        if (taken && uri != null) vm.processPhotoUri(uri)
    }
    // GetContent returns null when the user backs out, and that is ignored.
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.processPhotoUri(uri)
    }
    // Declared before the permission launcher so its callback can call it, and assigned after
    // because it needs that launcher. It is reassigned on every recomposition.
    lateinit var onCameraClick: () -> Unit
    // A denied request does nothing. A grant reruns the camera click, which now passes the
    // permission check.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onCameraClick()
    }
    onCameraClick = PhotoTranslateCameraClick(context, cameraPermLauncher, takePictureLauncher, cameraTempUri)

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onCameraClick, content = CAMERA_BUTTON_CONTENT)
                OutlinedButton(onClick = { albumLauncher.launch("image/*") }, content = ALBUM_BUTTON_CONTENT)
            }
        }
        if (state.photoLines.isNotEmpty()) {
            // The original/translated toggle is offered only once lines exist.
            item { FilterChip(selected = state.photoShowOriginal, onClick = PhotoTranslateToggle(vm), label = SHOW_ORIGINAL_LABEL) }
        }
        // While busy, the status item is added even when the status text is empty.
        if (state.photoBusy || state.photoStatus.isNotEmpty()) item { Text(state.photoStatus) }
        val bitmap = state.photoBitmap
        if (bitmap == null) {
            // The empty hint needs both no bitmap and not busy, so it disappears as soon as
            // processing starts.
            if (!state.photoBusy) item { Text(stringResource(R.string.photo_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            item {
                // The box takes the bitmap's aspect ratio; for example, 4000×3000 gives 1.33. The
                // height is floored at 1 to avoid dividing by zero. Line positions and sizes are
                // fractions of this box, so left 0.25 on a 360dp width is an offset of 90dp.
                BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))) {
                    Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
                    // Each line is laid over the place where it stands in the photo.
                    state.photoLines.forEach { line ->
                        Text(
                            if (state.photoShowOriginal) line.source else line.translated.ifEmpty { line.source },
                            modifier = Modifier
                                .offset(maxWidth * line.left, maxHeight * line.top)
                                .size(maxWidth * line.width, maxHeight * line.height)
                                .background(Color(0xE6FFFFFF))
                                .padding(horizontal = 2.dp),
                            color = Color.Black,
                            fontSize = 11.sp,
                            lineHeight = 12.sp,
                        )
                    }
                }
            }
        }
        // The same lines are also listed below the photo, keyed by line id.
        items(state.photoLines.size, key = { state.photoLines[it].id }) { PhotoTranslateItem(state.photoLines, it) }
    }
}
