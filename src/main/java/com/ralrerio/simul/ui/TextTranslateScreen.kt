/*
 * Builds the text translation screen and the clipboard helpers its buttons call. The screen holds
 * no state of its own: it draws from the SimulUiState it is given and sends edits, the target
 * choice and the Translate press to SimulViewModel. The view model then publishes new state, which
 * redraws the output. Copy and paste go through the system ClipboardManager. Copy skips blank
 * output, and paste changes nothing when the clipboard has no item to read.
 */
package com.ralrerio.simul.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrerio.simul.R
import com.ralrerio.simul.engine.Languages

/** Puts the shown translation on the clipboard. */
fun copyOutput(context: Context, state: SimulUiState) {
    // isBlank rather than isEmpty, so output that is only whitespace is not copied either, even
    // though the screen shows it as it is.
    if (state.textOutput.isBlank()) return
    copyToClipboard(context, state.textOutput)
}

internal fun copyToClipboard(context: Context, text: String) {
    // With no clipboard service this returns quietly, and no toast is shown.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    // The clip is labelled with the app's name; only the text itself is the content.
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text))
    // The toast comes after the clip is set, so it appears only when the copy went ahead.
    Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
}

/**
 * Gives null when there is no clipboard service, no clip, or a clip with zero items. Only the
 * first item is read, and coerceToText also turns a non-text item, such as a URI, into text.
 */
internal fun clipboardText(context: Context): String? =
    context.getSystemService(ClipboardManager::class.java)?.primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()

/** Fills the input with the clipboard's text. */
fun pasteClipboard(context: Context, vm: SimulViewModel) {
    // A null result leaves the input alone, but an empty text item still replaces it.
    clipboardText(context)?.let(vm::updateTextInput)
}

@Composable
fun TextTranslateScreen(state: SimulUiState, vm: SimulViewModel) {
    val context = LocalContext.current
    // The whole column scrolls, so a long input plus a long translation stays reachable on small
    // screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field is at least 120 dp tall and grows with its text; its tag lets UI tests find
        // it.
        OutlinedTextField(
            value = state.textInput,
            onValueChange = TextInputUpdater1(vm),
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("text_input"),
            placeholder = TEXT_PLACEHOLDER_LABEL,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = PasteClipboardFunction(context, vm), content = PASTE_BUTTON_CONTENT)
            // weight(1f) takes the spare width, which pushes the language picker and the button to
            // the right end of the row.
            Text(stringResource(R.string.into_lang), Modifier.weight(1f), textAlign = TextAlign.End)
            LangPicker("text_target", Languages.targets, state.textTargetId, TextTargetUpdater1(vm))
            // Disabled while textBusy is set, so a second translation can't be started while one
            // is running.
            Button(onClick = vm::translateInputText, enabled = !state.textBusy) { Text(stringResource(R.string.translate)) }
        }
        // When the output is empty, a placeholder shows in the dimmer onSurfaceVariant colour;
        // real output uses onSurface.
        Text(
            state.textOutput.ifEmpty { stringResource(R.string.text_output_placeholder) },
            Modifier.fillMaxWidth().testTag("text_output"),
            fontSize = 20.sp,
            color = if (state.textOutput.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
        Row {
            // The copy callback gets the state of this composition, which is the output shown on
            // screen.
            TextButton(onClick = CopyOutputFunction(context, state), content = COPY_BUTTON_CONTENT)
            TextButton(onClick = SpeakTextOutputFunction(vm), content = SPEAK_ALOUD_BUTTON_CONTENT)
        }
    }
}
