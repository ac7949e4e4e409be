/*
 * Turns a per-item content-type function into an index-based one by applying it to items[index].
 */
package com.ralrerio.simul.ui

private class TalkItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
