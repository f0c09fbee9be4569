package com.fenralio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.fenralio.app.Ui.answerPicker
import com.fenralio.app.Ui.awaitToast
import com.fenralio.app.Ui.dialogMessage
import com.fenralio.app.Ui.rows
import com.fenralio.app.Ui.scan
import com.fenralio.app.Ui.shown
import com.fenralio.app.Ui.tap
import com.fenralio.app.Ui.text
import com.fenralio.app.Ui.toast
import com.fenralio.app.io.DocxWriter
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanPageTest {
    @get:Rule val tmp = TemporaryFolder()

    private val hidden = "Hello\u200Bworld\uDB40\uDC41\uDB40\uDC42 ok\n第一章 开始\n正文\n第二章 继续\n正文"

    @Test
    fun pasteFillsTheBoxEntersFileModeWhenLongAndSaysWhenEmpty() {
        val a = Ui.start()
        a.tap(R.id.btnPaste)
        assertEquals("剪贴板为空", toast())
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "ab\u200Bc"))
        a.tap(R.id.btnPaste)
        assertEquals("已粘贴 4 个字符" to "ab\u200Bc", toast() to a.text(R.id.inputText))
        a.tap(R.id.btnScan)
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "x".repeat(20_001)))
        a.tap(R.id.btnPaste)
        // The scan of the earlier text is dropped, so the clean page cannot act on it.
        assertFalse(a.shown(R.id.scanResult))
        assertTrue(a.text(R.id.cleanEmpty).startsWith("尚未进行检测"))
        assertFalse(a.findViewById<TextView>(R.id.inputText).isEnabled)
        assertTrue(a.text(R.id.inputText).startsWith("x".repeat(2_000) + "\n…（预览"))
        assertTrue(a.text(R.id.fileBanner).startsWith("已导入《剪贴板内容》全文共 20001 字符"))
    }

    @Test
    fun importReadsThePickedFileOrSaysWhyNot() {
        val a = Ui.start()
        fun pick(file: File) = awaitToast {
            a.tap(R.id.btnImport)
            a.answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        }
        val docx = tmp.newFile("book.docx").apply { outputStream().use { DocxWriter.write("第一章\n正文\u200B", it) } }
        assertEquals("导入成功（DOCX）：7 字符", pick(docx))
        assertEquals("第一章\n正文\u200B", a.text(R.id.inputText))
        val long = tmp.newFile("long.txt").apply { writeText("长".repeat(30_000)) }
        assertEquals("导入成功（TXT·UTF-8）：30000 字符", pick(long))
        assertTrue(a.text(R.id.fileBanner).startsWith("已导入《long.txt》全文共 30000 字符"))
        assertEquals("未读取到文本内容", pick(tmp.newFile("blank.txt").apply { writeText(" \n ") }))
        assertTrue(pick(File(tmp.root, "missing.txt")).startsWith("导入失败："))
    }

    @Test
    fun sharedTextIsScannedAtOnce() {
        val a = Ui.start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, hidden))
        assertEquals(hidden, a.text(R.id.inputText))
        assertTrue(a.shown(R.id.scanResult))
        assertEquals("⚠ 高风险：疑似隐藏水印", a.text(R.id.tvRiskTitle))
    }

    @Test
    fun scanShowsRiskPayloadsXrayCategoriesAndChapters() {
        val a = Ui.start()
        a.scan(hidden)
        val red = 0xFFC62828.toInt()
        assertEquals(red, a.findViewById<TextView>(R.id.tvRiskTitle).currentTextColor)
        assertEquals(red, a.findViewById<MaterialCardView>(R.id.riskCard).strokeColor)
        assertTrue(a.text(R.id.tvRiskStats), a.text(R.id.tvRiskStats).contains("可疑 3 个（8%）· 涉及 2 个类别"))
        assertEquals(1, a.findViewById<android.view.ViewGroup>(R.id.payloadList).childCount)
        assertEquals("「AB」", a.text(R.id.tvDecoded))
        assertTrue(a.shown(R.id.histogram))

        val xray = a.findViewById<TextView>(R.id.tvXray)
        assertTrue(xray.text.startsWith("HelloZworldTT ok"))
        (xray.text as Spanned).getSpans(0, xray.text.length, ClickableSpan::class.java)[0].onClick(xray)
        assertEquals("码位：U+200B\n名称：零宽空格\n所属类别：零宽字符\n位置：第 5 个字符", dialogMessage())

        val rows = a.rows(R.id.catList)
        assertEquals(listOf("零宽字符", "Unicode标签字符"), rows.map { it.findViewById<TextView>(R.id.tvCatName).text.toString() })
        assertEquals("2处", rows[1].findViewById<TextView>(R.id.tvCatCount).text.toString())
        rows[1].performClick()
        assertTrue(dialogMessage().contains("U+E0042  Unicode标签字符  ×1\n位置：13"))

        assertTrue(a.text(R.id.tvChapterSummary).startsWith("检测到 2 个章节标题\n第一章 开始"))
        a.tap(R.id.tvChapterSummary)
        assertEquals("1. 第一章 开始\n2. 第二章 继续", dialogMessage())

        a.tap(R.id.btnGoClean)
        assertTrue(a.shown(R.id.pageClean))
    }

    @Test
    fun cleanTextIsCleanAndBlankInputIsRefused() {
        val a = Ui.start()
        a.scan("plain words")
        assertEquals("✓ 未发现隐藏标记", a.text(R.id.tvRiskTitle))
        assertFalse(a.shown(R.id.histogram) || a.shown(R.id.tvXray) || a.shown(R.id.payloadList))
        a.scan("  \n")
        assertEquals("请先输入、粘贴或导入文本", toast())
    }

    @Test
    fun clearLeavesFileModeAndHidesTheResults() {
        val a = Ui.start()
        a.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", "\u200B".repeat(20_001)))
        a.tap(R.id.btnPaste)
        a.tap(R.id.btnScan)
        a.tap(R.id.btnClear)
        assertTrue(a.findViewById<TextView>(R.id.inputText).isEnabled)
        assertEquals("", a.text(R.id.inputText))
        assertFalse(a.shown(R.id.fileBanner) || a.shown(R.id.scanResult))
    }
}
