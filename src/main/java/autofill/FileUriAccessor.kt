/*
 * Wraps a ContentResolver to read, write, name, refresh and keep permission on documents given by
 * URI. Reading and naming return null on failure, and refreshing returns false. Taking permission
 * and writing report their outcome as a string, which is empty on success.
 */
package autofill

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.BufferedOutputStream

class FileUriAccessor(private val contentResolver: ContentResolver) {

    /**
     * A null URI throws rather than returning null. A null result means the resolver gave no
     * stream.
     */
    fun readBytes(uri: Uri?): ByteArray? {
        if (uri == null) {
            throw Exception("Incorrect URI")
        }
        var bytes: ByteArray? = null
        contentResolver.openInputStream(uri)?.use { input ->
            val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input)
            bytes = buffered.readBytes()
        }
        return bytes
    }

    fun getDisplayName(uri: Uri?): String? {
        if (uri == null) return null
        return try {
            // Reads only the first row's display name; no row or any error gives null.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun refreshUri(uri: Uri?): Boolean {
        if (uri == null) return false
        return try {
            contentResolver.refresh(uri, null, null)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Asks for both read and write access. It fails when the URI was not granted persistable
     * access, and the exception message is returned.
     */
    fun takePersistablePermission(uri: Uri?): String {
        if (uri == null) {
            return "Incorrect file URI"
        }
        return try {
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            ""
        } catch (e: Throwable) {
            e.message ?: "Can not take URI permission"
        }
    }

    /**
     * Null or zero-length data is refused before the file is opened, so the existing content is
     * not truncated.
     */
    fun writeBytes(uri: Uri, bytes: ByteArray?): String {
        if (bytes == null || bytes.isEmpty()) {
            return "Data is empty"
        }
        return try {
            // Mode "rwt" truncates the file, so afterwards it holds exactly the given bytes.
            contentResolver.openOutputStream(uri, "rwt")?.use { stream ->
                val buffered = if (stream is BufferedOutputStream) stream else BufferedOutputStream(stream)
                buffered.use { it.write(bytes) }
            }
            ""
        } catch (e: Throwable) {
            e.message ?: "Can not write to the file"
        }
    }
}
