/*
 * Composes the top-level layout from SimulUiState and sends every interaction to SimulViewModel.
 * The bottom bar selects state.screen, the header rows change languages, open sheets and set
 * options, and the remaining height shows the screen for state.screen. The two sheets are composed
 * after the Scaffold, inside the same theme, and exist only while their visibility flags are set.
 * No state is kept here except whether each dropdown is open.
 */
package com.ralrerio.simul.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrerio.simul.R
import com.ralrerio.simul.engine.Lang
import com.ralrerio.simul.engine.Languages

/**
 * The whole app: the four tabs, the language pickers with the more menu, the pills that open the
 * hotwords/packs and invite sheets, the status line with today's free time, and the open screen.
 */
@Composable
fun SimulAppRoot(state: SimulUiState, vm: SimulViewModel) {
    MaterialTheme {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    AppTab(state, vm, AppScreen.TALK, RECORD_VOICE_OVER_ICON, TAB_TALK_LABEL)
                    AppTab(state, vm, AppScreen.LECTURE, SUBTITLES_ICON, TAB_LECTURE_LABEL)
                    AppTab(state, vm, AppScreen.TEXT, TRANSLATE_ICON, TAB_TEXT_LABEL)
                    AppTab(state, vm, AppScreen.PHOTO, CAMERA_ALT_ICON, TAB_PHOTO_LABEL)
                }
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Source and target choose from different lists; the first argument doubles as
                    // the button's test tag.
                    LangPicker("source", Languages.sources, state.sourceId, vm::setSourceLang)
                    Text(stringResource(R.string.into_lang), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    LangPicker("target", Languages.targets, state.targetId, vm::setTargetLang)
                    // The weighted empty box pushes the more menu to the right edge.
                    Box(Modifier.weight(1f))
                    MoreMenu(vm)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { vm.setPacksSheetVisible(true) }, contentPadding = PILL_PADDING, content = HOTWORDS_PACKS_PILL_BUTTON_CONTENT)
                    OutlinedButton(onClick = { vm.setInviteSheetVisible(true) }, contentPadding = PILL_PADDING, content = INVITE_PILL_CONTENT)
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(state.statusText, Modifier.weight(1f).testTag("status"), fontSize = 13.sp)
                    Text(
                        stringResource(R.string.daily_left_fmt, minutes(state.usage.dailyRemainingSeconds)),
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // weight(1f) gives the active screen whatever height the header rows leave.
                Box(Modifier.weight(1f)) {
                    when (state.screen) {
                        AppScreen.TALK -> TalkScreen(state, vm)
                        AppScreen.LECTURE -> LectureScreen(state, vm)
                        AppScreen.TEXT -> TextTranslateScreen(state, vm)
                        AppScreen.PHOTO -> PhotoTranslateScreen(state, vm)
                    }
                }
            }
        }
        // Both flags can be true at once; in that case both sheets are composed, with the invite
        // sheet last.
        if (state.packsSheetVisible) HotwordsPacksSheet(state, vm)
        if (state.inviteSheetVisible) InviteSheet(state, vm)
    }
}

private val PILL_PADDING = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

/**
 * Truncates toward zero: 179.9 seconds gives 2 minutes, and 59 seconds gives 0.
 */
internal fun minutes(seconds: Double): Int = (seconds / 60.0).toInt()

@Composable
private fun RowScope.AppTab(
    state: SimulUiState,
    vm: SimulViewModel,
    screen: AppScreen,
    icon: @Composable () -> Unit,
    label: @Composable () -> Unit,
) {
    // Selection is derived from state alone, so the bar follows screen changes made anywhere.
    NavigationBarItem(selected = state.screen == screen, onClick = { vm.selectScreen(screen) }, icon = icon, label = label)
}

/** A button showing the chosen language that opens the list to pick another. */
@Composable
internal fun LangPicker(tag: String, langs: List<Lang>, selectedId: String, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // An id not found in langs falls back to the first entry. langs must not be empty, since
    // first() throws NoSuchElementException.
    val selected = langs.firstOrNull { it.id == selectedId } ?: langs.first()
    Box {
        TextButton(onClick = { open = true }, modifier = Modifier.testTag(tag)) { Text(stringResource(selected.nameRes)) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking closes the menu before reporting the id, even when it is the one already
            // selected.
            langs.forEach { lang ->
                DropdownMenuItem(text = { Text(stringResource(lang.nameRes)) }, onClick = { open = false; onPick(lang.id) })
            }
        }
    }
}

@Composable
private fun MoreMenu(vm: SimulViewModel) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.testTag("more"), content = MORE_VERT_ICON)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Opens the same sheet as the pill but passes 1, the index HotwordsPacksSheet gives
            // its packs tab.
            DropdownMenuItem(text = OFFLINE_PACKS_LABEL, leadingIcon = DOWNLOAD_ICON, onClick = { open = false; vm.setPacksSheetVisible(true, 1) })
            // These three strings are the values TalkScreen reads from talkLayout.
            DropdownMenuItem(text = LAYOUT_AUTO_LABEL, onClick = { open = false; vm.setTalkLayout("auto") })
            DropdownMenuItem(text = LAYOUT_FACE_LABEL, onClick = { open = false; vm.setTalkLayout("face") })
            DropdownMenuItem(text = LAYOUT_SIDE_LABEL, onClick = { open = false; vm.setTalkLayout("side") })
            DropdownMenuItem(text = CLEAR_HISTORY_LABEL, onClick = { open = false; vm.clearHistory() })
        }
    }
}
