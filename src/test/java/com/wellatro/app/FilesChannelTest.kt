package com.wellatro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesChannelTest {
    private val channel = FileBridge.CHANNEL_NAME
    private lateinit var activity: MainActivity
    private lateinit var docs: File

    @Before
    fun setUp() {
        activity = launchMain().get()
        docs = Robolectric.setupContentProvider(TestDocumentsProvider::class.java, TestDocumentsProvider.AUTHORITY).base
    }

    private fun call(method: String, args: Map<String, Any?>) = activity.dart.callAndWait(channel, method, args)

    /** Dart calls [method]; the picker it opens is answered with [result]/[data] as the system would. */
    private fun pick(method: String, args: Map<String, Any?>, result: Int, data: Uri?): Pair<Intent, DartExecutor.Reply> {
        val reply = activity.dart.call(channel, method, args)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, result, data?.let { Intent().setData(it) })
        idleUntil { reply.answered }
        return started.intent to reply
    }

    @Test
    fun saveBytesWritesThePickedDocumentExactly() {
        File(docs, "picked.csv").apply { parentFile!!.mkdirs(); writeText("old content that is longer") }
        val picked = DocumentsContract.buildDocumentUri(TestDocumentsProvider.AUTHORITY, "picked.csv")
        val (picker, saved) = pick("saveBytes", mapOf("suggestedName" to " a/b.csv ", "bytes" to "x,y".toByteArray()), Activity.RESULT_OK, picked)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("a_b.csv", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("text/csv", picker.type)
        assertNull(saved.errorCode)
        assertEquals("x,y", File(docs, "picked.csv").readText())

        assertEquals("CANCELLED", pick("saveBytes", mapOf("bytes" to byteArrayOf(1)), Activity.RESULT_CANCELED, null).second.errorCode)
        assertEquals("INVALID_ARGS", call("saveBytes", mapOf("suggestedName" to "a.csv")).errorCode)
    }

    @Test
    fun backupDirectoryWritesListsReadsAndDeletesInThePickedTree() {
        File(docs, "primary:Backups").mkdirs()
        val tree = DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, "primary:Backups")
        val (picker, picked) = pick("pickBackupDirectory", emptyMap(), Activity.RESULT_OK, tree)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val dir = picked.value as Map<*, *>
        assertEquals(mapOf("mode" to "androidSafTree", "locator" to tree.toString(), "displayPath" to "内部存储/Backups"), dir)
        val locator = tree.toString()

        fun backup(method: String, name: String, bytes: ByteArray? = null) =
            call(method, mapOf("locator" to locator, "fileName" to name, "bytes" to bytes))
        assertNull(backup("writeDirectoryBackup", "data.tally", "first version".toByteArray()).errorCode)
        assertNull(backup("writeDirectoryBackup", "data.tally", "second".toByteArray()).errorCode)
        File(docs, "primary:Backups/left.tmp").writeText("half")
        val listed = call("listDirectoryBackups", mapOf("locator" to locator)).value as List<*>
        assertEquals(listOf("data.tally"), listed.map { (it as Map<*, *>)["fileName"] })
        assertEquals(6L, (listed[0] as Map<*, *>)["sizeBytes"])
        assertArrayEquals("second".toByteArray(), backup("readDirectoryBackup", "data.tally").value as ByteArray)
        assertNull(backup("deleteDirectoryBackup", "data.tally").errorCode)
        assertFalse(File(docs, "primary:Backups/data.tally").exists())
        assertEquals("IO_ERROR", backup("readDirectoryBackup", "data.tally").errorCode)

        assertEquals(true, call("checkDirectoryAccessible", mapOf("locator" to " $locator ")).value)
        val other = DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, "other").toString()
        assertEquals(false, call("checkDirectoryAccessible", mapOf("locator" to other)).value)
        assertEquals(false, call("checkDirectoryAccessible", mapOf("locator" to "")).value)
    }

    @Test
    fun directoryRulesSanitiseNamesHideLeftoversAndNeedAReadWriteGrant() {
        assertEquals("CANCELLED", pick("pickBackupDirectory", emptyMap(), Activity.RESULT_CANCELED, null).second.errorCode)
        val dir = File(docs, "1A2B-3C4D:Tally:2024").apply { mkdirs() }
        val tree = DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, dir.name)
        val picked = pick("pickBackupDirectory", emptyMap(), Activity.RESULT_OK, tree).second.value as Map<*, *>
        assertEquals("外部存储 (1A2B-3C4D)/Tally:2024", picked["displayPath"])
        val home = DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, "home:/")
        assertEquals("文档", (pick("pickBackupDirectory", emptyMap(), Activity.RESULT_OK, home).second.value as Map<*, *>)["displayPath"])

        val locator = tree.toString()
        fun write(name: String, bytes: ByteArray? = byteArrayOf(7)) =
            call("writeDirectoryBackup", mapOf("locator" to locator, "fileName" to name, "bytes" to bytes)).errorCode
        assertNull(write("../x.tally"))
        assertEquals(listOf(7.toByte()), File(dir, ".._x.tally").readBytes().toList())
        assertEquals("INVALID_ARGS", write(".."))
        assertEquals("INVALID_ARGS", write("y.tally", null))
        File(dir, "sub").mkdir()
        File(dir, "empty.tally").createNewFile()
        File(dir, "notes.txt").createNewFile()
        File(dir, "b.tally.TMP").writeText("x")
        val listed = call("listDirectoryBackups", mapOf("locator" to locator)).value as List<*>
        assertEquals(setOf(".._x.tally", "notes.txt"), listed.map { (it as Map<*, *>)["fileName"] }.toSet())

        val readOnly = DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, "primary:ReadOnly")
        File(docs, "primary:ReadOnly").mkdirs()
        activity.contentResolver.takePersistableUriPermission(readOnly, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(false, call("checkDirectoryAccessible", mapOf("locator" to readOnly.toString())).value)
    }

    @Test
    fun shareBytesPrunesExportsOlderThanADay() {
        val exports = File(activity.cacheDir, "exports").apply { mkdirs() }
        val old = File(exports, "old.csv").apply { writeText("o"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
        val recent = File(exports, "recent.csv").apply { writeText("r"); setLastModified(System.currentTimeMillis() - 23 * 3600_000L) }
        assertNull(call("shareBytes", mapOf("bytes" to byteArrayOf(1))).errorCode)
        assertFalse(old.exists())
        assertTrue(recent.exists())
        assertEquals(listOf(1.toByte()), File(exports, "backup.tally").readBytes().toList())
    }

    @Test
    fun shareBytesStartsAChooserWhoseStreamOpensToTheBytes() {
        val reply = call("shareBytes", mapOf("fileName" to "export.json", "bytes" to "{\"a\":1}".toByteArray()))
        assertNull(reply.errorCode)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/json", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.wellatro.app.fileprovider", stream.authority)
        assertEquals("{\"a\":1}", activity.contentResolver.openInputStream(stream)!!.use { it.reader().readText() })
    }

    @Test
    fun openExternalUrlStartsViewOrSendToAndRejectsOthers() {
        assertNull(call("openExternalUrl", mapOf("url" to "https://example.com/help")).errorCode)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/help", view.dataString)
        assertNull(call("openExternalUrl", mapOf("url" to "mailto:help@example.com")).errorCode)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:help@example.com", mail.dataString)

        for (url in listOf("javascript:alert(1)", "mailto:nobody", "mailto:a@b.com?bcc=c@d.com", "", "https://")) {
            assertEquals(url, "INVALID_ARGS", call("openExternalUrl", mapOf("url" to url)).errorCode)
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
