// The host's launcher, standing in for a device: the files a person picks in the system picker, served as a
// gallery or file app would serve them behind it.
package com.talnovik.triptz.stubs.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

/**
 * Serves each picked host file under `content://<Authority>/<n>/<name>`: its display name and size
 * (OpenableColumns) and its MIME type from the name; the bytes are registered with Robolectric's
 * content resolver by the launcher.
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = files[uri]?.let(::mimeType)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = files[uri] ?: return null
        // Selection, its arguments and the sort order are ignored, and every column but the
        // display name and size reads null, while a device's document providers also answer
        // columns such as the document's MIME type.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val Authority = "com.talnovik.triptz.launcher.picked"
        private val files = mutableMapOf<Uri, File>()

        /** A new content URI for [file]. */
        fun add(file: File): Uri = Uri.parse("content://$Authority/${files.size + 1}/${Uri.encode(file.name)}").also { files[it] = file }

        fun mimeType(file: File): String = when (file.extension.lowercase()) {
            "webp" -> "image/webp"
            else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        }
    }
}
