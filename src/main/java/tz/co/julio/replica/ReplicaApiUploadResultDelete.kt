/*
 * Deletes a file on the IO dispatcher, returning whether deletion succeeded.
 */
package tz.co.julio.replica

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun File.deleteUploadFile() = withContext(Dispatchers.IO) { delete() }
