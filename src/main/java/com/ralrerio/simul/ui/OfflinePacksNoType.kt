/*
 * A content-type function that returns null whatever language it receives.
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang

private object OfflinePacksNoType : (Lang) -> Any? {
    override fun invoke(item: Lang): Any? = null
}
