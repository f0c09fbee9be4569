package com.fenralio.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.TextView
import com.fenralio.app.Ui.answerPicker
import com.fenralio.app.Ui.awaitToast
import com.fenralio.app.Ui.dialog
import com.fenralio.app.Ui.rows
import com.fenralio.app.Ui.scan
import com.fenralio.app.Ui.shown
import com.fenralio.app.Ui.tap
import com.fenralio.app.Ui.text
import com.fenralio.app.io.FileImporter
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FolderDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class CleanPageTest {
    @get:Rule val tmp = TemporaryFolder()

    private val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

    /** Scans [text], opens the clean page and cleans with the remembered (or default) settings. */
    private fun cleaned(text: String): MainActivity = Ui.start().apply {
        scan(text)
        tap(R.id.btnGoClean)
        tap(R.id.btnClean)
    }

    private fun MainActivity.export(choice: String) {
        tap(R.id.btnExport)
        val items = dialog().listView
        val i = (0 until items.count).first { items.getItemAtPosition(it).toString().startsWith(choice) }
        items.performItemClick(null, i, 0)
        Ui.idle()
    }

    @Test
    fun cleanPageExplainsWhenThereIsNothingToClean() {
        val a = Ui.start()
        a.tap(R.id.btnGoClean)
        assertTrue(a.text(R.id.cleanEmpty).startsWith("尚未进行检测"))
        a.scan("plain")
        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_clean
        assertTrue(a.text(R.id.cleanEmpty).startsWith("上次检测未发现任何可疑字符"))
        assertTrue(!a.shown(R.id.cleanRoot))
    }

    @Test
    fun cleaningAppliesEachRowAndRemembersIt() {
        val a = Ui.start()
        a.scan("a\u200Bb\u00A0c\u00ADd")
        a.tap(R.id.btnGoClean)
        val rows = a.rows(R.id.configList)
        assertEquals(listOf("零宽字符（1处）", "异常空格（1处）", "软连字符（1处）"),
            rows.map { it.findViewById<TextView>(R.id.switchCat).text.toString() })
        rows[0].findViewById<MaterialSwitch>(R.id.switchCat).isChecked = false
        rows[1].findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).check(R.id.btnDel)
        a.tap(R.id.btnClean)
        assertEquals("a\u200Bbcd", a.text(R.id.tvCleanedOut))
        assertEquals("已删除 2 个 · 替换 0 个 · 保留 1 个\n原文 7 字符 → 清洗后 5 字符", a.text(R.id.tvCleanStats))
        assertEquals("a\u200Bb□c□d", a.text(R.id.tvCompare))

        val next = cleaned("x\u200By\u00A0z")
        assertEquals("x\u200Byz", next.text(R.id.tvCleanedOut))
        val remembered = next.rows(R.id.configList)
        assertEquals(false, remembered[0].findViewById<MaterialSwitch>(R.id.switchCat).isChecked)
        assertEquals(R.id.btnDel, remembered[1].findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).checkedButtonId)
    }

    @Test
    fun copyPutsTheCleanedTextOnTheClipboard() {
        val a = cleaned("co\u200Bpy")
        a.tap(R.id.btnCopy)
        assertEquals("copy", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareStartsAChooserWithTheCleanedText() {
        val a = cleaned("sh\u200Bare")
        a.tap(R.id.btnShare)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "share", send.action to send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun recheckScansTheCleanedTextOnTheScanPage() {
        val a = cleaned("re\u200Bcheck")
        a.tap(R.id.btnRecheck)
        assertTrue(a.shown(R.id.pageScan))
        assertEquals("recheck", a.text(R.id.inputText))
        assertEquals("✓ 未发现隐藏标记", a.text(R.id.tvRiskTitle))
    }

    @Test
    fun exportSavesWholeTxtAndDocx() {
        val a = cleaned("整本\u200B文本\n第二行")
        val txt = tmp.newFile("out.txt")
        assertEquals("已保存 TXT", awaitToast {
            a.export("保存整本 TXT")
            a.answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(txt))
        })
        assertArrayEquals(bom + "整本文本\n第二行".toByteArray(), txt.readBytes())
        val docx = tmp.newFile("out.docx")
        assertEquals("已保存 DOCX", awaitToast {
            a.export("保存整本 DOCX")
            a.answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(docx))
        })
        val back = FileImporter.import(Uri.fromFile(docx), a.contentResolver, tmp.newFolder())
        assertEquals("整本文本\n第二行", back.text)
    }

    @Test
    fun exportSavesOneTxtPerChapterWithVolumesAsFolders() {
        val info = ProviderInfo().apply {
            authority = "stub.documents"; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
        val folder = tmp.newFolder("picked")
        val a = cleaned("序章\n引\u200B言\n第一卷 风起\n第1章 开始\n甲\n第2章 继续\n乙")
        assertEquals("已分章保存 4 个文件", awaitToast {
            a.export("分章保存")
            a.answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(info.authority, folder.path))
        })
        fun read(path: String) = folder.resolve(path).readBytes()
        assertArrayEquals(bom + "序章\n引言".toByteArray(), read("001_序章.txt"))
        assertArrayEquals(bom + "第一卷 风起".toByteArray(), read("002_第一卷 风起.txt"))
        assertArrayEquals(bom + "第1章 开始\n甲".toByteArray(), read("第一卷 风起/003_第1章 开始.txt"))
        assertArrayEquals(bom + "第2章 继续\n乙".toByteArray(), read("第一卷 风起/004_第2章 继续.txt"))
    }
}
