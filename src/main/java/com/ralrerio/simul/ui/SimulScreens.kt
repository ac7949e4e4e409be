/*
 * Holds fixed pieces of Compose UI that screens plug into slots: tab icons and labels, pill and
 * button contents, field labels and one list item. Each is a composable lambda kept in a top-level
 * val, so one instance is built when the file's class loads and every caller reads that same
 * instance. The receiver type decides where a value fits: plain lambdas go into icon or label
 * slots, RowScope lambdas into row-based content slots such as button content, and the
 * LazyItemScope one into a lazy list item. Text comes through stringResource, so it follows the
 * current locale and must run inside composition.
 */
package com.ralrerio.simul.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrerio.simul.R

/**
 * Icons here pass a null content description, so accessibility services skip them and any spoken
 * meaning has to come from the label shown with them.
 */
internal val RECORD_VOICE_OVER_ICON: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.RecordVoiceOver, contentDescription = null)
}

/**
 * Tab labels use default Text styling, so their size and color come from the slot and theme they
 * are placed in.
 */
internal val TAB_TALK_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.tab_talk))
}

internal val SUBTITLES_ICON: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Subtitles, contentDescription = null)
}

internal val TAB_LECTURE_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.tab_lecture))
}

internal val TRANSLATE_ICON: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Translate, contentDescription = null)
}

internal val TAB_TEXT_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.tab_text))
}

internal val CAMERA_ALT_ICON: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.CameraAlt, contentDescription = null)
}

internal val TAB_PHOTO_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.tab_photo))
}

/**
 * A 17dp icon, a 5dp gap and 13sp semibold text, both tinted onSurface; it compiles only where the
 * slot supplies a RowScope receiver.
 */
internal val HOTWORDS_PACKS_PILL_BUTTON_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Book,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )
    Spacer(Modifier.width(5.dp))
    Text(
        text = stringResource(R.string.hotwords_packs_pill),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Same 17dp, 5dp and 13sp layout as the hotwords pill but tinted primary; the two are separate
 * values, so resizing one leaves the other unchanged.
 */
internal val INVITE_PILL_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.CardGiftcard,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.width(5.dp))
    Text(
        text = stringResource(R.string.invite_pill),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Positional arguments: the second is the content description, null here, and the tint is primary
 * rather than the slot's default content color.
 */
internal val MORE_VERT_ICON: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, null, tint = MaterialTheme.colorScheme.primary)
}

internal val OFFLINE_PACKS_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.offline_packs))
}

internal val DOWNLOAD_ICON: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Download, contentDescription = null)
}

internal val LAYOUT_AUTO_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.layout_auto))
}

internal val LAYOUT_FACE_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.layout_face))
}

internal val LAYOUT_SIDE_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.layout_side))
}

/**
 * The text color is a fixed ARGB value instead of a scheme color, so it stays the same in light
 * and dark themes while other labels follow the scheme.
 */
internal val CLEAR_HISTORY_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.clear_history), color = Color(0xFFD93025))
}

/**
 * Same icon as DOWNLOAD_ICON, but with an explicit primary tint where DOWNLOAD_ICON takes the
 * slot's default content color.
 */
internal val DOWNLOAD_TINTED_ICON: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * The font-size labels are literal strings, not resources, so they read the same in every locale.
 */
internal val DECREASE_FONT_LABEL: @Composable RowScope.() -> Unit = {
    Text("A-")
}

internal val INCREASE_FONT_LABEL: @Composable RowScope.() -> Unit = {
    Text("A+")
}

internal val SOURCE_TOGGLE_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.source_toggle))
}

internal val TEXT_PLACEHOLDER_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.text_placeholder))
}

/**
 * An 18dp icon, a 6dp gap and the copy string; the text keeps the enclosing button's default
 * style.
 */
internal val COPY_BUTTON_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.copy))
}

internal val SPEAK_ALOUD_BUTTON_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.speak_aloud))
}

/**
 * The _2 values repeat TEXT_PLACEHOLDER_LABEL, COPY_BUTTON_CONTENT and SPEAK_ALOUD_BUTTON_CONTENT
 * as separate instances, so an edit to one copy does not reach the other.
 */
internal val TEXT_PLACEHOLDER_LABEL_2: @Composable () -> Unit = {
    Text(stringResource(R.string.text_placeholder))
}

internal val COPY_BUTTON_CONTENT_2: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.copy))
}

internal val SPEAK_ALOUD_BUTTON_CONTENT_2: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.speak_aloud))
}

/**
 * The gap here is 4dp instead of the 6dp used by the other icon buttons, so the paste icon sits
 * closer to its text.
 */
internal val PASTE_BUTTON_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentPaste, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.paste))
}

internal val ALBUM_BUTTON_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PhotoLibrary, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.album))
}

internal val SHOW_ORIGINAL_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.show_original))
}

/**
 * With no size modifier the icon takes Icon's default 24dp, larger than the 18dp of the other
 * buttons, and the label is semibold.
 */
internal val CAMERA_BUTTON_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.CameraAlt, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.camera), fontWeight = FontWeight.SemiBold)
}

internal val DONE_BUTTON_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.done))
}

internal val HW_TAB_HOTWORDS_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.hw_tab_hotwords))
}

internal val HW_TAB_PACKS_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.hw_tab_packs))
}

/**
 * The LazyItemScope receiver lets this be passed straight as a lazy list item's content; it draws
 * the subtitle at 13sp in onSurfaceVariant.
 */
internal val HW_SUBTITLE_ITEM: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.hw_subtitle),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

internal val HW_FIELD_TERM_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.hw_field_term))
}

internal val HW_FIELD_TRANS_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.hw_field_trans))
}

internal val HW_FIELD_ALIASES_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.hw_field_aliases))
}

internal val HW_BTN_ADD_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.hw_btn_add))
}

/**
 * Tinted onSurfaceVariant, so the delete icon is muted next to primary-tinted icons.
 */
internal val DELETE_ICON: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The labels from here on set only fontSize, 13sp or 12sp for the dialect button, and leave color
 * and weight to the enclosing button.
 */
internal val HW_RESTORE_DEFAULTS_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.hw_restore_defaults), fontSize = 13.sp)
}

internal val DIALECT_USE_BUTTON_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dialect_use_btn), fontSize = 12.sp)
}

internal val PACK_DOWNLOAD_BUTTON_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pack_download), fontSize = 13.sp)
}

internal val COPY_OUTLINED_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.copy), fontSize = 13.sp)
}

/**
 * A 15dp icon and 5dp gap, smaller than the 18dp button icons, sized to sit beside 13sp semibold
 * text.
 */
internal val SHARE_INVITE_BUTTON_CONTENT: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(5.dp))
    Text(stringResource(R.string.share_invite), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val GET_CODE_BUTTON_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.get_code), fontSize = 13.sp)
}

internal val CODE_HINT_LABEL: @Composable () -> Unit = {
    Text(stringResource(R.string.code_hint), fontSize = 13.sp)
}

/**
 * Reuses the paste string of PASTE_BUTTON_CONTENT at 13sp with no icon, as COPY_OUTLINED_LABEL
 * does for copy.
 */
internal val PASTE_OUTLINED_LABEL: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paste), fontSize = 13.sp)
}
