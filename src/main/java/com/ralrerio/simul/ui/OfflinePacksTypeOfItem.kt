/*
 * Turns a per-language content-type function into an index-based one, reading items[index] first.
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang

private class OfflinePacksTypeOfItem(
    private val contentType: (Lang) -> Any?,
    private val items: List<Lang>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
