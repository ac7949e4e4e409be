/*
 * A key function that returns null for every language it is given.
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang

private object OfflinePacksNoKey : (Lang) -> Any? {
    override fun invoke(item: Lang): Any? = null
}
