/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.ralrerio.simul.ui

private class TalkItemKey<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
