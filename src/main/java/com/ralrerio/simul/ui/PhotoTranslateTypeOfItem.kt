/*
 * Generic index-to-content-type adapter that applies contentType to items[index].
 */
package com.ralrerio.simul.ui

private class PhotoTranslateTypeOfItem<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
