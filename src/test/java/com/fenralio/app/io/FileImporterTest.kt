/*
 * Runs FileImporter under Robolectric on real files passed as file URIs. It checks the text and
 * format label returned for plain text in several encodings, for DOCX and for EPUB. The import
 * helper also asserts that nothing is left in the given cache folder, and zip builds the in-memory
 * archives for the container formats.
 */
package com.fenralio.app.io

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileImporterTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun import(name: String, bytes: ByteArray): FileImporter.Imported {
        // The source file and the cache get separate folders, so the emptiness check sees only
        // what the importer left in the cache.
        val file = File(tmp.newFolder(), name).apply { writeBytes(bytes) }
        val cache = tmp.newFolder()
        val imported = FileImporter.import(Uri.fromFile(file), RuntimeEnvironment.getApplication().contentResolver, cache)
        assertTrue("the temporary copy is deleted", cache.list()!!.isEmpty())
        return imported
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, text) in entries) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return out.toByteArray()
    }

    @Test
    fun plainTextInUtf8AndUtf16() {
        // The leading bytes are the UTF-8 byte order mark, and the expected text must not contain
        // it.
        val utf8 = import("a.txt", byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "第一章\u200B".toByteArray())
        assertEquals(FileImporter.Imported("第一章\u200B", "a.txt", "TXT·UTF-8"), utf8)
        val utf16 = import("b.txt", byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "文本".toByteArray(Charsets.UTF_16LE))
        assertEquals("文本" to "TXT·UTF-16", utf16.text to utf16.format)
    }

    @Test
    fun textThatIsNotUtf8IsReadAsGb18030() {
        // These GB18030 bytes are not valid UTF-8, so the text is read as GB18030 and the label
        // names that encoding.
        val gb = import("gb.txt", "中文隐藏字符".toByteArray(charset("GB18030")))
        assertEquals("中文隐藏字符" to "TXT·GB18030", gb.text to gb.format)
    }

    @Test
    fun docxParagraphsTabsAndBreaks() {
        val doc = "<w:document xmlns:w=\"${FileImporter.WORD_NS}\"><w:body>" +
            "<w:p><w:r><w:t>a</w:t><w:tab/><w:t xml:space=\"preserve\">b &amp; c</w:t><w:br/><w:t>d</w:t></w:r></w:p>" +
            "<w:p/><w:p><w:r><w:t>e</w:t></w:r></w:p></w:body></w:document>"
        // The name ends in .bin, so DOCX must be recognised from the archive contents. The
        // expected output shows w:tab as a tab, w:br as a newline, &amp; unescaped and the empty
        // paragraph as a blank line.
        val docx = import("x.bin", zip("[Content_Types].xml" to "<Types/>", "word/document.xml" to doc))
        assertEquals(FileImporter.Imported("a\tb & c\nd\n\ne", "x.bin", "DOCX"), docx)
    }

    @Test
    fun epubFollowsTheSpine() {
        fun page(body: String) = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head>" +
            "<body class=\"c\">$body</body></html>"
        val epub = zip(
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
            "OEBPS/content.opf" to "<package><manifest>" +
                "<item id=\"c1\" href=\"Text/one.xhtml\" media-type=\"application/xhtml+xml\"/>" +
                "<item href=\"Text/two%20b.xhtml\" id=\"c2\"/></manifest>" +
                "<spine><itemref idref=\"c2\"/><itemref idref=\"c1\"/></spine></package>",
            "OEBPS/Text/one.xhtml" to page("<h1>第二章</h1>\n  <p>乙&#x200B;丙&nbsp;丁</p>"),
            "OEBPS/Text/two b.xhtml" to page("<div><p>第一章</p><p>甲  &lt;b&gt;<br/>尾</p></div>")
        )
        val imported = import("book.epub", epub)
        // The expected order follows the spine (c2 before c1), not the manifest, and the
        // percent-encoded href must resolve to "two b.xhtml". The title is dropped and the double
        // space collapses to one. Block ends and br become newlines, and &#x200B; and &nbsp; stay
        // as U+200B and U+00A0.
        assertEquals("第一章\n甲 <b>\n尾\n第二章\n乙\u200B丙\u00A0丁" to "EPUB", imported.text to imported.format)
    }

    @Test
    fun docxWriterOutputReadsBack() {
        val text = "第一行\t制表  两个空格 <&>\n\n末行\n"
        val out = ByteArrayOutputStream()
        DocxWriter.write(text, out)
        // Tabs, repeated spaces, XML special characters, a blank line and the trailing newline
        // must all survive the write and the read.
        assertEquals(text, import("out.docx", out.toByteArray()).text)
    }
}
