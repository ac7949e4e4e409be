package com.ralrerio.simul.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.CaptionItem(items: List<CaptionLine>, index: Int, me: TalkMode, fontSizeSp: Float) {
    val line = items[index]
    // Lines from this side (mode == me) show their source, muted and end-aligned; lines from the
    // other side show the translation, bold and start-aligned.
    val mine = line.mode == me
    Text(
        text = if (mine) line.original else line.translated,
        modifier = Modifier.fillMaxWidth(),
        color = if (mine) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        fontSize = fontSizeSp.sp,
        fontWeight = if (mine) FontWeight.Normal else FontWeight.SemiBold,
        textAlign = if (mine) TextAlign.End else TextAlign.Start,
        lineHeight = (fontSizeSp * 1.32f).sp,
    )
}
