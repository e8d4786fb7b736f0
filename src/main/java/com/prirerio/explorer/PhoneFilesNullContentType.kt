/*
 * Content-type function that returns null for every item it is given.
 */
package com.prirerio.explorer

internal object PhoneFilesNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
