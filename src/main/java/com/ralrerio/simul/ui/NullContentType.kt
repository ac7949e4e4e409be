package com.ralrerio.simul.ui

/**
 * Returns null for any argument, null included, so every item gets the same result.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
