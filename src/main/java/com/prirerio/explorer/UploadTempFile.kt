/*
 * Uploads a temporary file through the bridge and deletes it afterwards, whether the upload
 * returns or throws.
 */
package com.prirerio.explorer

import java.io.File

internal fun uploadTempFile(tempFile: File, remotePath: String, tid: Long): String {
    try { return PrirerioBridge.uploadFile(tempFile.absolutePath, remotePath, tid) }
    finally { tempFile.delete() }
}
