/*
 * Generic index-to-key adapter that looks up items[index] and applies key to it.
 */
package com.ralrerio.simul.ui

private class PhotoTranslateKeyOfItem<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
