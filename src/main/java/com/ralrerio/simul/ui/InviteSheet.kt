/*
 * Shows a scrollable invite sheet. All of its data comes from state.usage and the invite input
 * fields of SimulUiState, every action calls SimulViewModel, and the composable keeps no state of
 * its own. With no display code yet, it offers a button to fetch one; otherwise it shows the code
 * with copy and system share. Below that come the invite progress, the friend-code field with
 * paste and claim, the last result message, and the remaining daily and bonus minutes.
 */
package com.ralrerio.simul.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrerio.simul.R

/** Invite codes: mine to copy and share, a friend's to claim, and the free time left. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteSheet(state: SimulUiState, vm: SimulViewModel) {
    val context = LocalContext.current
    val usage = state.usage
    ModalBottomSheet(onDismissRequest = { vm.setInviteSheetVisible(false) }) {
        Column(
            Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState()).testTag("invite_sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.invite_sheet_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.invite_sheet_desc), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

            Text(stringResource(R.string.my_invite_code), fontWeight = FontWeight.SemiBold)
            // An empty displayCode is treated as "no code yet", so copy and share are not offered.
            if (usage.displayCode.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.connect_to_gen), Modifier.weight(1f), fontSize = 13.sp)
                    OutlinedButton(onClick = vm::syncReferralQuietly, content = GET_CODE_BUTTON_LABEL)
                }
            } else {
                // Resolved during composition because stringResource cannot be called inside the
                // click lambda; the lambda captures the finished text.
                val shareText = stringResource(R.string.share_msg_fmt, usage.displayCode, usage.shareUrl)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(usage.displayCode, Modifier.weight(1f).testTag("my_code"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    OutlinedButton(onClick = { copyToClipboard(context, usage.displayCode) }, content = COPY_OUTLINED_LABEL)
                    // ACTION_SEND with text/plain goes through a chooser with a null title, so the
                    // user can pick any app that accepts shared text.
                    Button(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
                        context.startActivity(Intent.createChooser(send, null))
                    }, content = SHARE_INVITE_BUTTON_CONTENT)
                }
            }
            Text(stringResource(R.string.invited_progress_fmt, usage.invitedCount, usage.maxInvites), fontSize = 13.sp)
            // The divisor is at least 1, so a maxInvites of 0 cannot divide by zero. With 3 of 5
            // invited, the bar is drawn at 0.6.
            LinearProgressIndicator(
                progress = { usage.invitedCount.toFloat() / usage.maxInvites.coerceAtLeast(1) },
                modifier = Modifier.fillMaxWidth(),
            )

            Text(stringResource(R.string.enter_friend_code), fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.inviteInputCode,
                    onValueChange = vm::updateInviteInput,
                    modifier = Modifier.weight(1f).testTag("friend_code"),
                    placeholder = CODE_HINT_LABEL,
                    singleLine = true,
                )
                // Null clipboard text leaves the field unchanged; pasted text is trimmed, while
                // typed text is not.
                OutlinedButton(onClick = { clipboardText(context)?.let { vm.updateInviteInput(it.trim()) } }, content = PASTE_OUTLINED_LABEL)
            }
            // Disabled while isSubmittingRef is true, so a second claim cannot be sent during the
            // first.
            Button(onClick = vm::redeemInviteCode, enabled = !state.isSubmittingRef, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.claim))
            }
            if (state.inviteMessage.isNotEmpty()) {
                // Error messages are drawn in the error colour, all others in the primary colour.
                Text(
                    state.inviteMessage,
                    Modifier.testTag("invite_message"),
                    color = if (state.isMessageError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            // minutes() truncates, so 179 seconds left shows as 2.
            Text(stringResource(R.string.daily_left_fmt, minutes(usage.dailyRemainingSeconds)), fontSize = 13.sp)
            Text(stringResource(R.string.bonus_left_fmt, minutes(usage.bonusRemainingSeconds)), fontSize = 13.sp)
            TextButton(onClick = { vm.setInviteSheetVisible(false) }, modifier = Modifier.align(Alignment.End), content = DONE_BUTTON_LABEL)
        }
    }
}
