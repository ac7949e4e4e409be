/*
 * Turns a per-language key function into an index-based one by looking up items[index].
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang

private class OfflinePacksKeyOfItem(
    private val key: (Lang) -> Any,
    private val items: List<Lang>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
