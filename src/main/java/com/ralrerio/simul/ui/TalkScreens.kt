/*
 * Builds the Talk and Lecture screens, which share one mic flow. Each button passes its TalkMode
 * to the callback from rememberTalkWithMic, which asks for RECORD_AUDIO when needed and otherwise
 * calls toggleTalk. Both screens draw the same state.lines and live partial texts. Talk splits
 * them into a LISTEN half and a SPEAK half, while Lecture shows translated captions with an
 * optional source line. The font size lives in state and changes in steps of 2 through
 * adjustFontSize.
 */
package com.ralrerio.simul.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrerio.simul.R

/**
 * A mic press: a running session is stopped or switched at once; otherwise RECORD_AUDIO is asked
 * for first, and the pressed mode waits in pendingTalkMode until the answer comes back.
 */
fun requestTalkWithMic(
    state: SimulUiState,
    vm: SimulViewModel,
    context: Context,
    micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingTalkMode: MutableState<TalkMode>,
    mode: TalkMode,
) {
    // While a session is running, the press goes to toggleTalk without a permission check, so
    // stopping never waits on a dialog.
    if (state.running || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        vm.toggleTalk(mode)
        return
    }
    // Stored before launching because the permission result carries only a Boolean, not which
    // button was pressed.
    pendingTalkMode.value = mode
    micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

@Composable
private fun rememberTalkWithMic(state: SimulUiState, vm: SimulViewModel): (TalkMode) -> Unit {
    // LISTEN is only a starting value; it is overwritten before any request is launched.
    val pendingTalkMode = remember { mutableStateOf(TalkMode.LISTEN) }
    // Denied or not, the session starts; without the permission the recognizer reports it.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.toggleTalk(pendingTalkMode.value)
    }
    return TalkWithMicCallback(state, vm, LocalContext.current, micPermLauncher, pendingTalkMode)
}

@Composable
fun TalkScreen(state: SimulUiState, vm: SimulViewModel) {
    val onMic = rememberTalkWithMic(state, vm)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // "auto" picks "face" when the box is at least as tall as it is wide, and "side"
        // otherwise; any other value is used as it stands.
        val layout = if (state.talkLayout == "auto") (if (maxHeight >= maxWidth) "face" else "side") else state.talkLayout
        Column {
            // "side" puts the halves next to each other. Every other layout stacks them, and the
            // LISTEN half is rotated only for "face".
            if (layout == "side") {
                Row(Modifier.weight(1f)) {
                    TalkSide(state, TalkMode.LISTEN, onMic, Modifier.weight(1f))
                    TalkSide(state, TalkMode.SPEAK, onMic, Modifier.weight(1f))
                }
            } else {
                // Face to face: the other person's half is turned towards them.
                TalkSide(state, TalkMode.LISTEN, onMic, Modifier.weight(1f).rotate(if (layout == "face") 180f else 0f))
                HorizontalDivider()
                TalkSide(state, TalkMode.SPEAK, onMic, Modifier.weight(1f))
            }
            FontButtons(vm)
        }
    }
}

/** One half: LISTEN is the other person's, SPEAK is mine. */
@Composable
private fun TalkSide(state: SimulUiState, me: TalkMode, onMic: (TalkMode) -> Unit, modifier: Modifier) {
    // A half is live only when the running session is in its own mode, so at most one half shows
    // Stop.
    val live = state.running && state.mode == me
    val listState = rememberLazyListState()
    // Scrolls to the newest line whenever the count changes; the empty check avoids scrolling to
    // index -1.
    LaunchedEffect(state.lines.size) { if (state.lines.isNotEmpty()) listState.scrollToItem(state.lines.size - 1) }
    Column(modifier.padding(8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(
                stringResource(if (me == TalkMode.LISTEN) R.string.theirs_prefix else R.string.mine_prefix),
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // Disabled while state.busy is true, whichever half the button belongs to.
            Button(onClick = { onMic(me) }, enabled = !state.busy, modifier = Modifier.testTag("mic_${me.name}")) {
                RECORD_VOICE_OVER_ICON()
                Text(stringResource(if (live) R.string.stop else R.string.start))
            }
        }
        if (live) Text(stringResource(R.string.tap_when_done), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(Modifier.weight(1f), state = listState) {
            items(state.lines.size, key = { state.lines[it].id }) { CaptionItem(state.lines, it, me, state.fontSizeSp) }
            if (state.running) {
                // The half whose mode is running shows the text as heard; the other half shows its
                // translation.
                val partial = if (state.mode == me) state.partialOriginal else state.partialTranslated
                if (partial.isNotBlank()) item { Text(partial, fontSize = state.fontSizeSp.sp, color = MaterialTheme.colorScheme.primary) }
            }
        }
    }
}

@Composable
private fun FontButtons(vm: SimulViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { vm.adjustFontSize(-2f) }, content = DECREASE_FONT_LABEL)
        OutlinedButton(onClick = { vm.adjustFontSize(2f) }, content = INCREASE_FONT_LABEL)
    }
}

@Composable
fun LectureScreen(state: SimulUiState, vm: SimulViewModel) {
    val onMic = rememberTalkWithMic(state, vm)
    // Lecture uses LISTEN mode only, so a SPEAK session started on Talk is not live here.
    val live = state.running && state.mode == TalkMode.LISTEN
    Column(Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onMic(TalkMode.LISTEN) }, enabled = !state.busy) {
                Text(stringResource(if (live) R.string.stop else R.string.start))
            }
            FilterChip(selected = state.showSource, onClick = vm::toggleShowSource, label = SOURCE_TOGGLE_LABEL)
            Spacer(Modifier.weight(1f))
            FontButtons(vm)
        }
        LazyColumn(Modifier.weight(1f).padding(top = 8.dp)) {
            items(state.lines.size, key = { state.lines[it].id }) {
                LectureCaption(state.lines[it].translated, state.lines[it].original, state)
            }
            // The partial caption is appended only while live, and only when either partial text
            // has content.
            if (live && (state.partialOriginal.isNotBlank() || state.partialTranslated.isNotBlank())) {
                item { LectureCaption(state.partialTranslated, state.partialOriginal, state) }
            }
        }
    }
}

@Composable
private fun LectureCaption(translated: String, original: String, state: SimulUiState) {
    Column(Modifier.padding(vertical = 6.dp)) {
        // Line height is 1.32 times the font size and the source line is 0.6 times it; at 20sp,
        // that gives 26.4sp and 12sp.
        Text(translated, fontSize = state.fontSizeSp.sp, fontWeight = FontWeight.SemiBold, lineHeight = (state.fontSizeSp * 1.32f).sp)
        if (state.showSource) Text(original, fontSize = (state.fontSizeSp * 0.6f).sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
