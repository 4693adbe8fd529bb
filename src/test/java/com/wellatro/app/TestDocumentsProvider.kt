/*
 * Stores every document as a plain file below base, so a document id is that file's path relative
 * to base, and each request maps its URI back to a file through file().
 */
package com.wellatro.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * The host's documents provider, as far as FileBridge uses it: document ids are paths under
 * cacheDir/docs; it answers DocumentsContract's queries, opens, and create/rename/delete calls.
 * (Robolectric's resolver calls the pre-O query that a real DocumentsProvider refuses.)
 */
class TestDocumentsProvider : ContentProvider() {
    /**
     * Resolved from the context on each access, so it throws before the provider is attached.
     */
    val base: File get() = File(context!!.cacheDir, "docs")

    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE))
        val dir = file(uri)
        // A URI whose last segment is children lists the directory's direct entries (none when it
        // is not a directory); any other URI gives one row, or an empty cursor if the file is
        // missing.
        val files = if (uri.lastPathSegment == "children") dir.listFiles().orEmpty().toList() else listOf(dir).filter { it.exists() }
        files.forEach {
            val mime = if (it.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
            // For example, cacheDir/docs/a/b.txt has the id a/b.txt; directories get the directory
            // MIME type and files get octet-stream.
            cursor.addRow(arrayOf(it.relativeTo(base).path, it.name, it.length(), it.lastModified(), mime))
        }
        return cursor
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable("uri", Uri::class.java)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)
        val target = when (method) {
            "android:createDocument" -> File(file(uri), name!!).also { it.createNewFile() }
            "android:renameDocument" -> File(file(uri).parentFile, name!!).also { check(file(uri).renameTo(it)) }
            "android:deleteDocument" -> return Bundle().also { check(file(uri).delete()) }
            else -> error(method)
        }
        // The answer's URI is built on the incoming tree URI with the new relative path.
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, target.relativeTo(base).path)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.wellatro.test.documents"
    }
}
