/*
 * Draws a modal bottom sheet with two tabs. Index 0 edits the hotword rules and holds two
 * text-cleanup switches; index 1 lists the built-in dialects and the downloadable language packs.
 * Every edit goes straight to SimulViewModel, and the lists are read back from SimulUiState or
 * Languages. The composables themselves hold only the selected tab and the unsaved text of the
 * add-rule form. The public row bodies each draw a single rule, pack or dialect and call the view
 * model from their switches and buttons.
 */
package com.ralrerio.simul.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrerio.simul.R
import com.ralrerio.simul.engine.HotwordItem
import com.ralrerio.simul.engine.Lang
import com.ralrerio.simul.engine.Languages

/** The sheet with the hotword rules and the offline packs, each on its own tab. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotwordsPacksSheet(state: SimulUiState, vm: SimulViewModel) {
    // remember has no key, so packsInitialTab is read only when the sheet first enters
    // composition; changing it while the sheet stays open does not move the tab.
    var tab by remember { mutableIntStateOf(state.packsInitialTab) }
    // Dismissing the sheet and pressing Done both call setPacksSheetVisible(false); the root
    // composes this sheet only while state.packsSheetVisible is true.
    ModalBottomSheet(onDismissRequest = { vm.setPacksSheetVisible(false) }) {
        Column(Modifier.padding(horizontal = 16.dp).testTag("packs_sheet")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.hw_sheet_title), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { vm.setPacksSheetVisible(false) }, content = DONE_BUTTON_LABEL)
            }
            PrimaryTabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = HW_TAB_HOTWORDS_LABEL)
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = HW_TAB_PACKS_LABEL)
            }
            // Only the selected tab is composed, so switching away from the hotwords tab drops its
            // remembered form text.
            if (tab == 0) HotwordsTab(state, vm) else PacksTab(state, vm)
        }
    }
}

@Composable
private fun HotwordsTab(state: SimulUiState, vm: SimulViewModel) {
    // The form drafts live here rather than in the view model. They are reset only after an add,
    // and they are lost when this tab leaves composition.
    var term by remember { mutableStateOf("") }
    var translation by remember { mutableStateOf("") }
    var aliases by remember { mutableStateOf("") }
    // The item key lambda below captures this same list, so ids are looked up in the snapshot the
    // row count came from.
    val rules = state.hotwordsSnapshot
    val rowContent = OfflinePacksHotwordItemContent(rules, vm)
    LazyColumn(Modifier.padding(vertical = 8.dp).testTag("hotwords_list"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = HW_SUBTITLE_ITEM)
        item { SwitchRow(R.string.hw_fuzzy_title, R.string.hw_fuzzy_sub, state.fuzzyAccentEnabled, vm::setFuzzyAccent) }
        item { SwitchRow(R.string.hw_filler_title, R.string.hw_filler_sub, state.stripFillersEnabled, vm::setStripFillers) }
        item {
            Column {
                OutlinedTextField(term, { term = it }, Modifier.fillMaxWidth().testTag("hw_term"), label = HW_FIELD_TERM_LABEL, singleLine = true)
                OutlinedTextField(translation, { translation = it }, Modifier.fillMaxWidth().testTag("hw_trans"), label = HW_FIELD_TRANS_LABEL, singleLine = true)
                OutlinedTextField(aliases, { aliases = it }, Modifier.fillMaxWidth().testTag("hw_aliases"), label = HW_FIELD_ALIASES_LABEL, singleLine = true)
                // Enabled as soon as the term has non-blank text; translation and aliases may stay
                // blank. aliases is passed as the raw field text. All three fields are cleared
                // right after the call, whatever it does.
                Button(
                    onClick = { vm.addHotwordRule(term, translation, aliases); term = ""; translation = ""; aliases = "" },
                    enabled = term.isNotBlank(),
                    content = HW_BTN_ADD_LABEL,
                )
            }
        }
        // Keyed by rule id so rows keep their state when rules are added or removed. LazyColumn
        // throws on duplicate keys, so ids must be unique within the list.
        items(rules.size, key = { rules[it].id }) { rowContent(this, it) }
        item { TextButton(onClick = vm::restoreDefaultHotwords, content = HW_RESTORE_DEFAULTS_LABEL) }
    }
}

@Composable
private fun SwitchRow(title: Int, subtitle: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), fontWeight = FontWeight.SemiBold)
            Text(stringResource(subtitle), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The tag embeds the numeric string resource id of the title, not its text.
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag("switch_$title"))
    }
}

/** A hotword rule: the term with its translation and aliases, its switch and delete. */
@Composable
fun OfflinePackItemBody(item: HotwordItem, vm: SimulViewModel) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.term, fontWeight = FontWeight.SemiBold)
            // Joins the translation and the comma-joined aliases with " · ", skipping blank parts.
            // For example, translation "Hola" with aliases [helo, hallo] gives "Hola · helo,
            // hallo". A blank translation with no aliases leaves an empty second line.
            Text(
                listOf(item.translation, item.aliases.joinToString(", ")).filter { it.isNotBlank() }.joinToString(" · "),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Toggle and delete act by id, but their test tags use the term, so two rules with the
        // same term share tags.
        Switch(checked = item.enabled, onCheckedChange = { vm.toggleHotwordRule(item.id) }, modifier = Modifier.testTag("hw_toggle_${item.term}"))
        IconButton(onClick = { vm.deleteHotwordRule(item.id) }, modifier = Modifier.testTag("hw_delete_${item.term}"), content = DELETE_ICON)
    }
}

@Composable
private fun PacksTab(state: SimulUiState, vm: SimulViewModel) {
    // Both lists come straight from Languages, not from state; only the row helpers receive state.
    val dialects = Languages.dialectPacks
    val packs = Languages.downloadablePacks
    val dialectRow = OfflinePacksLangItemContent(dialects, state, vm)
    val packRow = OfflinePacksInstalledItemContent(packs, state, vm)
    LazyColumn(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column {
                Text(stringResource(R.string.packs_title), fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.packs_subtitle), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The prefixes keep keys distinct even when one language id appears in both lists.
        items(dialects.size, key = { "dialect_" + dialects[it].id }) { dialectRow(this, it) }
        items(packs.size, key = { "pack_" + packs[it].id }) { packRow(this, it) }
    }
}

@Composable
private fun LangTitle(lang: Lang, subtitle: String, modifier: Modifier) {
    Column(modifier) {
        Text("${stringResource(lang.nameRes)} · ${lang.nativeName}", fontWeight = FontWeight.SemiBold)
        // An empty subtitle leaves out the second line entirely; pack rows always pass "".
        if (subtitle.isNotEmpty()) Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A downloadable pack: installed, downloading, or a download button. */
@Composable
fun OfflinePackInstallBody(isInst: Boolean, isDownloading: Boolean, vm: SimulViewModel, lang: Lang) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        LangTitle(lang, "", Modifier.weight(1f))
        // Installed is checked before downloading, so a pack flagged as both shows as installed.
        when {
            isInst -> Text(stringResource(R.string.pack_installed), color = MaterialTheme.colorScheme.primary)
            isDownloading -> {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.pack_downloading), Modifier.padding(start = 6.dp), fontSize = 13.sp)
            }
            else -> TextButton(onClick = { vm.downloadPack(lang.mlkitCode) }, modifier = Modifier.testTag("download_${lang.mlkitCode}")) {
                DOWNLOAD_TINTED_ICON()
                PACK_DOWNLOAD_BUTTON_LABEL()
            }
        }
    }
}

/** A dialect: built in, and either the source in use or a button to use it. */
@Composable
fun OfflinePackLangBody(state: SimulUiState, lang: Lang, vm: SimulViewModel) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        LangTitle(lang, stringResource(R.string.dialect_builtin_ready), Modifier.weight(1f))
        // A dialect counts as active only when its id equals the current source language id.
        if (state.sourceId == lang.id) {
            Text(stringResource(R.string.dialect_active), color = MaterialTheme.colorScheme.primary)
        } else {
            TextButton(onClick = { vm.selectDialectAsSource(lang.id) }, modifier = Modifier.testTag("use_${lang.id}"), content = DIALECT_USE_BUTTON_LABEL)
        }
    }
}
