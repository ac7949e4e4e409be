/*
 * Maps an index to the content type of the language stored at that position in items.
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang

private class OfflinePacksTypeOfLangItem(
    private val contentType: (Lang) -> Any?,
    private val items: List<Lang>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
