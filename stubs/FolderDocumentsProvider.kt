package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the phone's storage provider, the part of the Android host that answers the folder
 * picker's document tree URI and that Robolectric lacks. It serves a folder of this machine: a
 * document id is the file's absolute path. Only what androidx.documentfile's TreeDocumentFile
 * calls is here: a document and its children queried, documents and folders created, a document
 * opened for writing. Tests register it under an authority of their own.
 */
class FolderDocumentsProvider : DocumentsProvider() {

    private val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        cursor(projection, listOf(File(documentId)))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        cursor(projection, File(parentDocumentId).listFiles()?.sortedBy { it.name } ?: emptyList())

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(parentDocumentId, displayName)
        val created = if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        if (!created) throw FileNotFoundException("cannot create $file")
        return file.path
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    private fun cursor(projection: Array<out String>?, files: List<File>): Cursor {
        val names = projection ?: columns
        val c = MatrixCursor(names)
        for (f in files) {
            if (!f.exists()) throw FileNotFoundException(f.path)
            val mime = if (f.isDirectory) Document.MIME_TYPE_DIR
            else MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension) ?: "application/octet-stream"
            val flags = if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE
            val values = mapOf(Document.COLUMN_DOCUMENT_ID to f.path, Document.COLUMN_DISPLAY_NAME to f.name,
                Document.COLUMN_MIME_TYPE to mime, Document.COLUMN_FLAGS to flags,
                Document.COLUMN_SIZE to f.length(), Document.COLUMN_LAST_MODIFIED to f.lastModified())
            c.addRow(names.map { values[it] })
        }
        return c
    }
}
