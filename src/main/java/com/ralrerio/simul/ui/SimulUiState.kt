/*
 * Holds, as one immutable value, everything the app's screens show: talk captions and partial
 * text, the text and photo translation panels, the language pack sheet, hotword and filler
 * settings, and the invite sheet with referral usage. As a data class, a changed state is made
 * with copy(), and equality compares every field.
 */
package com.ralrerio.simul.ui

import android.graphics.Bitmap
import com.ralrerio.simul.engine.HotwordItem
import com.ralrerio.simul.engine.PhotoTextLine
import com.ralrerio.simul.engine.ReferralSnapshot

/**
 * Defaults describe an idle talk screen translating en-US into zh-Hans, with both sheets hidden
 * and no packs installed or downloading. The talk, text, photo and invite-code panels each have
 * their own busy flag.
 */
data class SimulUiState(
    val screen: AppScreen = AppScreen.TALK,
    val sourceId: String = "en-US",
    val targetId: String = "zh-Hans",
    val talkLayout: String = "auto",
    val fontSizeSp: Float = 24f,
    val showSource: Boolean = true,
    val running: Boolean = false,
    val busy: Boolean = false,
    val mode: TalkMode = TalkMode.LISTEN,
    val lines: List<CaptionLine> = emptyList(),
    val partialOriginal: String = "",
    val partialTranslated: String = "",
    val statusText: String = "",
    val textInput: String = "",
    val textTargetId: String = "zh-Hans",
    val textOutput: String = "",
    val textOutputLangId: String = "zh-Hans",
    val textBusy: Boolean = false,
    val photoBitmap: Bitmap? = null,
    val photoLines: List<PhotoTextLine> = emptyList(),
    val photoShowOriginal: Boolean = false,
    val photoBusy: Boolean = false,
    val photoStatus: String = "",
    val packsSheetVisible: Boolean = false,
    val packsInitialTab: Int = 0,
    val installedPackCodes: Set<String> = emptySet(),
    val downloadingPackCodes: Set<String> = emptySet(),
    val hotwordsSnapshot: List<HotwordItem> = emptyList(),
    val fuzzyAccentEnabled: Boolean = true,
    val stripFillersEnabled: Boolean = false,
    val inviteSheetVisible: Boolean = false,
    val usage: ReferralSnapshot = ReferralSnapshot(),
    val inviteInputCode: String = "",
    val isSubmittingRef: Boolean = false,
    val inviteMessage: String = "",
    val isMessageError: Boolean = false,
)
