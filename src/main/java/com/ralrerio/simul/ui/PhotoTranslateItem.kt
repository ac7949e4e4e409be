/*
 * Renders the PhotoTextLine at the given index as a column, with its translation on top in medium
 * weight and its source text below, smaller and muted.
 */
package com.ralrerio.simul.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ralrerio.simul.engine.PhotoTextLine

@Composable
fun LazyItemScope.PhotoTranslateItem(items: List<PhotoTextLine>, index: Int) {
    // The index must lie within items, or the lookup throws.
    val line = items[index]
    Column {
        // An empty translation shows an ellipsis, so the top line still has visible text.
        Text(line.translated.ifEmpty { "…" }, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text(line.source, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}
