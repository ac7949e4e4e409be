/*
 * Maps a list index to the key of the language at that position, using key(items[index]).
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang

private class OfflinePacksKeyOfLangItem(
    private val key: (Lang) -> Any,
    private val items: List<Lang>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
