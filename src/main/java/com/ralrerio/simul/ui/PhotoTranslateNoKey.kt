/*
 * A key function that ignores its argument and always returns null.
 */
package com.ralrerio.simul.ui

private object PhotoTranslateNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
