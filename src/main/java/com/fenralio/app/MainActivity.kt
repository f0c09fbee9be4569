/*
 * Holds the single screen of a text-checking app: text comes in through a share intent, the
 * clipboard or a picked file, and is scanned, shown, cleaned per category and then copied, shared
 * or saved. `setActiveText` decides whether the full text lives in the input box or in
 * `importedText`; `activeText()` feeds that text to `DetectionEngine.scan` and
 * `ChapterDetector.detect`. The resulting `scanResult` drives the scan page and the clean page's
 * category list, and `Cleaner.clean` turns it into `cleanResult`. `cleanResult` is the only source
 * for copy, share, recheck and every save path. Any new input clears both results so stale output
 * never outlives its source text; file reads and writes run on plain background threads that
 * report back through `runOnUiThread`.
 */
package com.fenralio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.fenralio.app.engine.Categories
import com.fenralio.app.engine.Category
import com.fenralio.app.engine.ChapterDetector
import com.fenralio.app.engine.CleanAction
import com.fenralio.app.engine.CleanResult
import com.fenralio.app.engine.Cleaner
import com.fenralio.app.engine.CpNames
import com.fenralio.app.engine.DetectionEngine
import com.fenralio.app.engine.Occurrence
import com.fenralio.app.engine.RiskLevel
import com.fenralio.app.engine.ScanResult
import com.fenralio.app.io.DocxWriter
import com.fenralio.app.io.FileImporter
import com.fenralio.app.ui.CategoryAdapter
import com.fenralio.app.ui.CleanConfigAdapter
import com.fenralio.app.ui.HistogramView
import java.io.IOException

/**
 * Swaps three pages inside one layout instead of using fragments, so every piece of state below
 * survives page switches for as long as the activity lives.
 */
class MainActivity : AppCompatActivity() {

    // ---- 当前分析的文本：大文件时以 importedText 为准，输入框仅作预览 ----
    private val prefs by lazy { getSharedPreferences("fenralio", Context.MODE_PRIVATE) }

    // ---- 视图引用 ----
    private lateinit var pageScan: View
    private lateinit var pageClean: View
    private lateinit var pageAbout: View

    private lateinit var inputText: EditText
    private lateinit var fileBanner: TextView
    private lateinit var scanResultBox: View
    private lateinit var riskCard: MaterialCardView
    private lateinit var tvRiskTitle: TextView
    private lateinit var tvRiskDesc: TextView
    private lateinit var tvRiskStats: TextView
    private lateinit var payloadLabel: View
    private lateinit var payloadList: LinearLayout
    private lateinit var histLabel: View
    private lateinit var histogram: HistogramView
    private lateinit var xrayLabel: View
    private lateinit var tvXray: TextView
    private lateinit var catLabel: View
    private lateinit var catList: RecyclerView
    private lateinit var chapterLabel: View
    private lateinit var tvChapterSummary: TextView

    private lateinit var cleanEmpty: TextView
    private lateinit var cleanRoot: View
    private lateinit var switchEmoji: MaterialSwitch
    private lateinit var configList: RecyclerView
    private lateinit var cleanResultRoot: View
    private lateinit var tvCompare: TextView
    private lateinit var tvCleanedOut: TextView
    private lateinit var tvCleanStats: TextView

    private lateinit var catAdapter: CategoryAdapter
    private lateinit var configAdapter: CleanConfigAdapter

    /**
     * Set only by `doScan`; when null, the clean page shows its empty message and the clean button
     * returns at once.
     */
    private var scanResult: ScanResult? = null
    /**
     * Always derived from the current `scanResult`; `doScan` and every new input reset it to null,
     * so a clean never survives into a different text.
     */
    private var cleanResult: CleanResult? = null
    private var importedText: String? = null      // 文件/剪贴板全文：检测与清洗始终针对它
    private var importedName: String? = null
    /**
     * Chapter structure of the scanned text, used only for the summary and its dialog; the export
     * dialog detects chapters again on the cleaned text because cleaning shifts offsets.
     */
    private var chapterInfo: ChapterDetector.Result? = null
    // 分卷/分章保存用的目录授权流
    private var pendingChapterSave: ChapterDetector.Result? = null
    /**
     * The tree picker returns here, and `saveChaptersToTree` relies on `pendingChapterSave`, which
     * `showExportDialog` sets before launching the picker.
     */
    private val openTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) saveChaptersToTree(uri)
    }

    // ---------- 文件导入 ----------
    private val openDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importFile(uri)
    }
    // ---------- 保存清洗结果（整本 txt / 整本 docx）----------
    private val createTxt = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri: Uri? ->
        if (uri != null) saveWholeText(uri)
    }
    /**
     * Opens a create-document picker for the DOCX MIME type; the suggested file name is passed to
     * `launch`, and a cancelled picker delivers null, which is ignored.
     */
    private val createDocx = registerForActivityResult(
        ActivityResultContracts.CreateDocument(DOCX_MIME)
    ) { uri: Uri? -> if (uri != null) saveWholeDocx(uri) }

    /**
     * The views must be bound before the lists and listeners are set up, because both touch the
     * lateinit view fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bindViews()
        setupLists()
        setupListeners()

        // 处理分享入口：外部分享过来的纯文本直接填入
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            // Only a share of type text/plain is handled, and it is scanned immediately; an empty
            // share leaves the screen in its blank state.
            val shared = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (!shared.isNullOrEmpty()) {
                importedName = "分享内容"
                setActiveText(shared)
                doScan()
            }
        }
    }

    private fun bindViews() {
        pageScan = findViewById(R.id.pageScan)
        pageClean = findViewById(R.id.pageClean)
        pageAbout = findViewById(R.id.pageAbout)

        inputText = findViewById(R.id.inputText)
        fileBanner = findViewById(R.id.fileBanner)
        scanResultBox = findViewById(R.id.scanResult)
        riskCard = findViewById(R.id.riskCard)
        tvRiskTitle = findViewById(R.id.tvRiskTitle)
        tvRiskDesc = findViewById(R.id.tvRiskDesc)
        tvRiskStats = findViewById(R.id.tvRiskStats)
        payloadLabel = findViewById(R.id.payloadLabel)
        payloadList = findViewById(R.id.payloadList)
        histLabel = findViewById(R.id.histLabel)
        histogram = findViewById(R.id.histogram)
        xrayLabel = findViewById(R.id.xrayLabel)
        tvXray = findViewById(R.id.tvXray)
        catLabel = findViewById(R.id.catLabel)
        catList = findViewById(R.id.catList)
        chapterLabel = findViewById(R.id.chapterLabel)
        tvChapterSummary = findViewById(R.id.tvChapterSummary)

        cleanEmpty = findViewById(R.id.cleanEmpty)
        cleanRoot = findViewById(R.id.cleanRoot)
        switchEmoji = findViewById(R.id.switchEmoji)
        configList = findViewById(R.id.configList)
        cleanResultRoot = findViewById(R.id.cleanResultRoot)
        tvCompare = findViewById(R.id.tvCompare)
        tvCleanedOut = findViewById(R.id.tvCleanedOut)
        tvCleanStats = findViewById(R.id.tvCleanStats)
    }

    private fun setupLists() {
        catAdapter = CategoryAdapter()
        catList.layoutManager = LinearLayoutManager(this)
        catList.adapter = catAdapter
        // A tap on a category row opens a dialog that lists every code point in that category with
        // its positions.
        catAdapter.onClick = { cat, occs -> showCategoryDetail(cat, occs) }

        configAdapter = CleanConfigAdapter()
        configList.layoutManager = LinearLayoutManager(this)
        configList.adapter = configAdapter
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btnPaste).setOnClickListener { pasteFromClipboard() }
        findViewById<View>(R.id.btnImport).setOnClickListener {
            // The MIME list also accepts octet-stream, so files the provider cannot type can still
            // be picked; `FileImporter` decides how to read them.
            openDoc.launch(arrayOf("text/*", "application/epub+zip", DOCX_MIME,
                "application/octet-stream"))
        }
        findViewById<View>(R.id.btnClear).setOnClickListener {
            inputText.setText("")
            // Clearing drops both the file-mode text and every derived result; the input box is
            // re-enabled because file mode disables it.
            importedText = null; importedName = null; chapterInfo = null
            scanResult = null; cleanResult = null
            inputText.isEnabled = true
            inputText.alpha = 1f
            fileBanner.visibility = View.GONE
            scanResultBox.visibility = View.GONE
            updateCleanPage()
        }
        findViewById<View>(R.id.btnScan).setOnClickListener { doScan() }
        findViewById<View>(R.id.btnGoClean).setOnClickListener {
            // Selecting the item in code goes through the item-selected listener below, so the
            // clean page is also refreshed.
            findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_clean
        }
        findViewById<View>(R.id.btnClean).setOnClickListener { doClean() }
        findViewById<View>(R.id.btnCopy).setOnClickListener { copyCleaned() }
        findViewById<View>(R.id.btnShare).setOnClickListener { shareCleaned() }
        findViewById<View>(R.id.btnExport).setOnClickListener { showExportDialog() }
        findViewById<View>(R.id.btnRecheck).setOnClickListener { recheck() }
        tvChapterSummary.setOnClickListener {
            // Only acts after a scan that found chapters; the dialog numbers every title from 1,
            // unlike the summary, which shows at most eight.
            val info = chapterInfo ?: return@setOnClickListener
            if (info.chapters.isEmpty()) return@setOnClickListener
            val shown = info.chapters.mapIndexed { i, c -> "${i + 1}. ${c.title}" }
                .joinToString("\n")
            MaterialAlertDialogBuilder(this)
                .setTitle("章节结构（共 ${info.chapters.size} 个）")
                .setMessage(shown)
                .setPositiveButton("关闭", null)
                .show()
        }

        findViewById<BottomNavigationView>(R.id.bottomNav)
            .setOnItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.nav_scan -> showPage(pageScan)
                    // The clean page is rebuilt on every visit, so it always reflects the latest
                    // scan and any saved per-category settings.
                    R.id.nav_clean -> { showPage(pageClean); updateCleanPage() }
                    R.id.nav_about -> showPage(pageAbout)
                }
                // Returning true marks the tapped item as selected.
                true
            }
        showPage(pageScan)
    }

    private fun showPage(v: View) {
        // Identity comparison on the view: exactly one page is visible, and any other argument
        // hides all three.
        pageScan.visibility = if (v === pageScan) View.VISIBLE else View.GONE
        pageClean.visibility = if (v === pageClean) View.VISIBLE else View.GONE
        pageAbout.visibility = if (v === pageAbout) View.VISIBLE else View.GONE
    }

    // ---------- 输入 ----------
    /** 真正用于检测/清洗的全文（大文件不在输入框回显全文，避免内存与刷新开销）。 */
    private fun activeText(): String = importedText ?: inputText.text.toString()

    /** 设置当前文本：短文可回显输入框；大文件保存全文但输入框只放预览。*/
    private fun setActiveText(text: String) {
        // Above the 20,000-character threshold the full text is kept in `importedText`. The input
        // box is disabled and gets a 2,000-character preview, which is safe to cut because the
        // text is longer than the threshold. For example, a 25,000-character file shows its first
        // 2,000 characters plus a note, while scans run on all 25,000.
        if (text.length > FILE_MODE_THRESHOLD) {
            importedText = text
            inputText.isEnabled = false
            inputText.alpha = 0.6f
            inputText.setText(text.substring(0, 2_000) + "\n…（预览已截断，仅作展示）")
            refreshBanner()
        } else {
            // Short text lives only in the input box, so `activeText()` reads whatever the user
            // then edits there.
            importedText = null
            inputText.isEnabled = true
            inputText.alpha = 1f
            fileBanner.visibility = View.GONE
            inputText.setText(text)
        }
    }

    /** 按当前状态刷新“大文件模式”横幅（切页回来也能恢复）。*/
    private fun refreshBanner() {
        // Hides the banner and returns when there is no file-mode text; otherwise it reports the
        // full length, not the preview length.
        val it = importedText ?: run { fileBanner.visibility = View.GONE; return }
        fileBanner.visibility = View.VISIBLE
        fileBanner.text = "已导入《${importedName ?: "文件"}》全文共 ${it.length} 字符\n" +
            "检测、清洗、保存均针对全文（上方为预览）；点「清空」退出文件模式"
    }

    private fun pasteFromClipboard() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read, and it is coerced to text so non-plain clips still
        // yield a string.
        val pasted = cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
        if (!pasted.isNullOrEmpty()) {
            importedName = "剪贴板内容"
            setActiveText(pasted)
            // New text invalidates any earlier scan, clean and chapter data.
            scanResult = null; cleanResult = null; chapterInfo = null
            scanResultBox.visibility = View.GONE
            updateCleanPage()
            // The cursor is moved to the end only when the box holds the whole pasted text; in
            // file mode it holds a shorter preview.
            if (importedText == null) inputText.setSelection(pasted.length)
            Toast.makeText(
                this,
                "已粘贴 ${pasted.length} 个字符" + (if (importedText != null) "（较长，已启用文件模式）" else ""),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show()
        }
    }

    private fun importFile(uri: Uri) {
        Toast.makeText(this, "正在导入…", Toast.LENGTH_SHORT).show()
        // Reading the file runs off the UI thread; every view change after it is posted back with
        // `runOnUiThread`.
        Thread {
            try {
                val imported = FileImporter.import(uri, contentResolver, cacheDir)
                runOnUiThread {
                    // A blank import leaves the previous text and results untouched.
                    if (imported.text.isBlank()) {
                        Toast.makeText(this, "未读取到文本内容", Toast.LENGTH_LONG).show(); return@runOnUiThread
                    }
                    importedName = imported.name
                    setActiveText(imported.text)
                    scanResult = null; cleanResult = null; chapterInfo = null
                    scanResultBox.visibility = View.GONE
                    updateCleanPage()
                    Toast.makeText(
                        this,
                        "导入成功（${imported.format}）：${imported.text.length} 字符",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception from the import is reported in a toast, with a fixed fallback when
                // it has no message.
                runOnUiThread {
                    Toast.makeText(this, "导入失败：${e.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // ---------- 检测 ----------
    private fun doScan() {
        // In file mode this is the full imported text, never the truncated preview in the input
        // box.
        val text = activeText()
        if (text.isBlank()) {
            Toast.makeText(this, "请先输入、粘贴或导入文本", Toast.LENGTH_SHORT).show()
            return
        }
        // 检测与章节识别均在此进行；清洗/保存/导出一律针对 text（全文），与大文件是否回显无关
        scanResult = DetectionEngine.scan(text)
        // 章节识别
        chapterInfo = ChapterDetector.detect(text)
        // The previous clean belonged to the old scan, so it is dropped before the pages redraw.
        cleanResult = null
        renderScan()
        updateCleanPage()
    }

    private fun renderScan() {
        val r = scanResult ?: return
        scanResultBox.visibility = View.VISIBLE

        // 风险卡片
        val (title, desc, color) = when (r.risk) {
            // Each risk level picks a title, a description and an ARGB colour; the colour is
            // reused for the title, the card stroke and the histogram.
            RiskLevel.CLEAN -> Triple(
                "✓ 未发现隐藏标记", "文本未检出任何可疑隐藏字符，可放心使用", 0xFF2E7D32.toInt()
            )
            RiskLevel.LOW -> Triple(
                "低风险", "发现少量可疑字符，多为复制残留，建议清洗", 0xFFF9A825.toInt()
            )
            RiskLevel.MEDIUM -> Triple(
                "中风险", "检出隐形字符，建议清洗后再使用", 0xFFEF6C00.toInt()
            )
            RiskLevel.HIGH -> Triple(
                "⚠ 高风险：疑似隐藏水印", "检出典型水印/隐写字符或可还原的隐藏载荷，强烈建议清洗", 0xFFC62828.toInt()
            )
        }
        tvRiskTitle.text = title
        tvRiskTitle.setTextColor(color)
        tvRiskDesc.text = desc
        riskCard.strokeColor = color

        // Integer percentage of suspicious code points, guarded against an empty scan. For
        // example, 3 suspicious out of 200 gives 3 * 100 / 200 = 1.
        val density = if (r.totalCps == 0) 0 else (r.suspiciousCount * 100 / r.totalCps)
        tvRiskStats.text = buildString {
            append("共 ${r.totalCps} 个码位 · 可疑 ${r.suspiciousCount} 个（${density}%）· 涉及 ${r.byCategory.size} 个类别")
            if (r.emojiSafeCount > 0) append("\n其中 ${r.emojiSafeCount} 个属于合法组合序列（默认保护）")
            if (r.payloads.isNotEmpty()) append("\n已还原隐藏载荷 ${r.payloads.size} 组")
        }

        // 载荷
        if (r.payloads.isEmpty()) {
            payloadLabel.visibility = View.GONE; payloadList.visibility = View.GONE
        } else {
            payloadLabel.visibility = View.VISIBLE; payloadList.visibility = View.VISIBLE
            payloadList.removeAllViews()
            // Shows at most eight payload rows; rows from an earlier scan are removed first so
            // they never pile up.
            for (p in r.payloads.take(8)) {
                val item = layoutInflater.inflate(R.layout.item_payload, payloadList, false)
                item.findViewById<TextView>(R.id.tvScheme).text = p.scheme
                item.findViewById<TextView>(R.id.tvMeta).text =
                    "还原 ${p.bitCount} 比特 · 置信度 ${"●".repeat(p.confidence)}${"○".repeat(3 - p.confidence)}"
                item.findViewById<TextView>(R.id.tvDecoded).text = "「${p.decoded}」"
                item.findViewById<TextView>(R.id.tvHex).text = p.hex
                payloadList.addView(item)
            }
        }

        // 分布直方图
        if (r.occurrences.isEmpty()) {
            histLabel.visibility = View.GONE; histogram.visibility = View.GONE
        } else {
            histLabel.visibility = View.VISIBLE; histogram.visibility = View.VISIBLE
            // Spreads the occurrences over 64 equal slices of the text by UTF-16 index.
            val bins = IntArray(64)
            for (o in r.occurrences) {
                // The Long product avoids Int overflow on long texts. For example, index 5,000 in
                // a 10,000-character text gives 5000 * 64 / 10000 = bin 32. The clamp keeps the
                // result within 0..63.
                val b = (o.index.toLong() * 64 / r.text.length).toInt().coerceIn(0, 63)
                bins[b]++
            }
            histogram.setData(bins, color)
        }

        // X-ray
        if (r.occurrences.isEmpty()) {
            xrayLabel.visibility = View.GONE; tvXray.visibility = View.GONE
        } else {
            xrayLabel.visibility = View.VISIBLE; tvXray.visibility = View.VISIBLE
            renderXray(r)
        }

        // 类别分布
        catLabel.visibility = if (r.byCategory.isEmpty()) View.GONE else View.VISIBLE
        catList.visibility = if (r.byCategory.isEmpty()) View.GONE else View.VISIBLE
        catAdapter.submit(r.byCategory)

        // 章节识别结果摘要
        val info = chapterInfo
        // The summary lists the first eight titles and sends the user to the click dialog for the
        // rest.
        if (info != null && info.chapters.isNotEmpty()) {
            chapterLabel.visibility = View.VISIBLE
            tvChapterSummary.visibility = View.VISIBLE
            tvChapterSummary.text = buildString {
                append("检测到 ${info.chapters.size} 个章节标题")
                if (info.volumeCount > 0) append("（含 ${info.volumeCount} 个卷/部分标记）")
                for (c in info.chapters.take(8)) {
                    append("\n").append(c.title)
                }
                if (info.chapters.size > 8) append("\n…（共 ${info.chapters.size} 个，点击查看全部）")
            }
        } else {
            chapterLabel.visibility = View.GONE
            tvChapterSummary.visibility = View.GONE
        }
    }

    /** 构建 X-ray 彩色文本，按类别着色，检出字符以类别字母标记。 */
    private fun renderXray(r: ScanResult) {
        // 位置 → 检出项映射（只染已检出的码位，未检出的原样输出）
        val map = HashMap<Int, Occurrence>()
        // Keyed by UTF-16 index; if two occurrences share an index, the later one wins.
        for (o in r.occurrences) map[o.index] = o

        val builder = SpannableStringBuilder()
        // Only the first 8,000 UTF-16 units are rendered.
        val limit = minOf(r.text.length, 8000)   // X-ray 只在前 8000 字符展示，避免卡顿
        var i = 0
        // Walks by code point, so only indices where a code point starts are looked up in the map,
        // and a surrogate pair is never split.
        while (i < limit) {
            val cp = r.text.codePointAt(i)
            val len = Character.charCount(cp)
            val occ = map[i]
            if (occ != null) {
                val start = builder.length
                // A detected code point is replaced by its category's letter from `tagLetter`, or
                // "?" for an id missing from that table, so invisible characters become visible
                // marks.
                val label = tagLetter[occ.category.id] ?: "?"
                builder.append(label)
                builder.setSpan(BackgroundColorSpan(occ.category.color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(0xFFFFFFFF.toInt()), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Each marked letter opens the detail dialog for its occurrence; the underline is
                // switched off so only the colours mark it.
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) { showOccurrenceDialog(occ) }
                    override fun updateDrawState(ds: TextPaint) { ds.isUnderlineText = false }
                }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                builder.append(String(Character.toChars(cp)))
            }
            i += len
        }
        if (r.text.length > limit) builder.append("\n…（文本过长，仅显示前 ${limit} 个字符）")
        // Without `LinkMovementMethod`, the clickable spans would not receive taps.
        tvXray.movementMethod = LinkMovementMethod.getInstance()
        tvXray.text = builder
    }

    private fun showOccurrenceDialog(o: Occurrence) {
        // `%04X` pads to at least four hex digits, so 0x41 prints as U+0041 while larger values
        // print in full. The position shown is the UTF-16 index, not a count of code points.
        val msg = String.format(
            "码位：U+%04X\n名称：%s\n所属类别：%s\n位置：第 %d 个字符%s",
            o.codePoint, CpNames.name(o.codePoint), o.category.name, o.index,
            if (o.emojiSafe) "\n（属于合法组合序列，默认保护不清洗）" else ""
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(o.category.name)
            .setMessage(msg)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun showCategoryDetail(cat: Category, occs: List<Occurrence>) {
        // Groups the occurrences by code point and lists the highest code point first.
        val lines = occs.groupBy { it.codePoint }.entries.sortedByDescending { it.key }
        val msg = buildString {
            append(cat.desc).append("\n")
            append("默认处理：").append(cat.replaceDesc)
            if (occs.any { it.emojiSafe }) append("\n（含合法组合序列，清洗时默认保护）")
            append("\n\n")
            for ((cp, list) in lines) {
                append(String.format("U+%04X  %s  ×%d\n", cp, CpNames.name(cp), list.size))
                // 列出位置（最多 60 处）
                append("位置：").append(list.take(60).joinToString(", ") { it.index.toString() })
                if (list.size > 60) append(" …")
                append("\n\n")
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(cat.name + "（共${occs.size}处）")
            .setMessage(msg)
            .setPositiveButton("关闭", null)
            .show()
    }

    // ---------- 清洗 ----------
    private fun updateCleanPage() {
        // Three states: no scan yet, a scan with nothing found (both show only the message), or a
        // scan with findings, which shows the config list.
        val r = scanResult
        if (r == null) {
            cleanEmpty.text = "尚未进行检测\n\n请先在「检测」页粘贴或导入文本，然后点击开始检测"
            cleanEmpty.visibility = View.VISIBLE
            cleanRoot.visibility = View.GONE
            return
        }
        if (r.occurrences.isEmpty()) {
            cleanEmpty.text = "上次检测未发现任何可疑字符\n\n无需清洗 ✓"
            cleanEmpty.visibility = View.VISIBLE
            cleanRoot.visibility = View.GONE
            return
        }
        cleanEmpty.visibility = View.GONE
        cleanRoot.visibility = View.VISIBLE

        // 类别配置列表
        val cats = Categories.ALL.filter { r.byCategory.containsKey(it.id) }
        val configs = cats.map { cat ->
            val (enabled, action) = configPrefs(cat.id)
            CleanConfigAdapter.CatConfig(cat, r.byCategory[cat.id]!!.size, enabled, action)
        }
        configAdapter.submit(configs)

        // Emoji 保护开关
        switchEmoji.isChecked = prefs.getBoolean("protectEmoji", true)

        // 若存在历史清洗结果，重新展示
        cleanResultRoot.visibility = if (cleanResult == null) View.GONE else View.VISIBLE
    }

    /**
     * Reads the per-category enabled flag (default true) and the stored action name; a missing or
     * unrecognised name falls back to the category's default action.
     */
    private fun configPrefs(id: String): Pair<Boolean, CleanAction> {
        val enabled = prefs.getBoolean("$id.enabled", true)
        val action = when (prefs.getString("$id.action", null)) {
            "DELETE" -> CleanAction.DELETE
            "REPLACE" -> CleanAction.REPLACE
            "KEEP" -> CleanAction.KEEP
            else -> Categories.byId(id).defaultAction
        }
        return enabled to action
    }

    private fun doClean() {
        // The current settings are saved before cleaning, so the next `updateCleanPage` restores
        // exactly what this clean used.
        val r = scanResult ?: return
        // 从 adapter 读取配置并持久化
        val cfg = configAdapter.currentActions()
        val editor = prefs.edit()
        for (c in configAdapter.items()) {
            editor.putBoolean("${c.cat.id}.enabled", c.enabled)
            editor.putString("${c.cat.id}.action", c.action.name)
        }
        editor.putBoolean("protectEmoji", switchEmoji.isChecked)
        editor.apply()

        // Cleaning works on the scan result rather than on the raw text, so it only touches
        // occurrences the scan found.
        cleanResult = Cleaner.clean(r, cfg, switchEmoji.isChecked)
        renderCleanResult()
    }

    private fun renderCleanResult() {
        val res = cleanResult ?: return
        val r = scanResult ?: return
        cleanResultRoot.visibility = View.VISIBLE

        // 前后对比：按清洗记录中的位置集合标色与划线
        val removedPos = res.removed.map { it.index }.toHashSet()
        val replacedPos = res.replaced.map { it.index }.toHashSet()

        val sb = SpannableStringBuilder()
        // The comparison view is capped at 5,000 UTF-16 units, a separate limit from the X-ray's
        // 8,000.
        val limit = minOf(r.text.length, 5000)
        var i = 0
        while (i < limit) {
            val cp = r.text.codePointAt(i)
            val len = Character.charCount(cp)
            val start = sb.length
            // 被删除/替换且本身不可见的字符以 □ 占位显示
            if ((i in removedPos || i in replacedPos) && DetectionEngine.displaysNothing(cp)) {
                sb.append('□')
            } else {
                sb.append(String(Character.toChars(cp)))
            }
            // 已删除：红色划线；已替换：橙色底
            if (i in removedPos) {
                sb.setSpan(StrikethroughSpan(), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(ForegroundColorSpan(0xFFC62828.toInt()), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (i in replacedPos) {
                sb.setSpan(BackgroundColorSpan(0x66FF9800), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            i += len
        }
        if (r.text.length > limit) sb.append("\n…（原文过长，仅显示前 $limit 字符）")
        tvCompare.text = sb

        // 展示清洗后结果：预览最多 3000 字符；
        // 复制/分享/保存始终作用于全文（res.cleaned），不受预览截断影响。
        val disp = if (res.cleaned.length > 3000)
            res.cleaned.substring(0, 3000) + "\n…（共 ${res.cleaned.length} 字符，已截断显示；复制/保存均为全文）"
        else res.cleaned
        tvCleanedOut.text = disp

        tvCleanStats.text = buildString {
            append("已删除 ${res.removed.size} 个 · 替换 ${res.replaced.size} 个 · 保留 ${res.kept} 个")
            if (res.emojiProtected > 0) append(" · Emoji保护 ${res.emojiProtected} 个")
            append("\n原文 ${r.text.length} 字符 → 清洗后 ${res.cleaned.length} 字符")
        }
    }

    // ---------- 导出 ----------
    private fun suggestFileName(ext: String): String {
        // Drops only the last extension, so "a.b.epub" becomes "a.b", and a name without a dot is
        // kept whole. A resulting "novel" is returned as "novel_清洗.txt".
        val base = (importedName ?: "清洗结果").substringBeforeLast('.')
        val safe = sanitizeName(base.ifBlank { "清洗结果" }, 30)
        return "${safe}_清洗$ext"
    }

    private fun sanitizeName(s: String, max: Int): String =
        s.replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t#&]"), "_").trim().take(max).ifBlank { "未命名" }

    private fun showExportDialog() {
        val res = cleanResult ?: return
        val cleaned = res.cleaned
        // 即时对清洗后的全文做分章识别，决定是否提供“分章保存”
        val info = ChapterDetector.detect(cleaned)
        val hasChapters = info.chapters.isNotEmpty()
        val opts = ArrayList<CharSequence>()
        // The chapter option is offered only when chapters are found, so the list holds two or
        // three entries.
        if (hasChapters) opts.add("分章保存 TXT（${info.chapters.size} 章，按卷分文件夹）")
        opts.add("保存整本 TXT")
        opts.add("保存整本 DOCX（Word 格式）")
        val choices = opts.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle("保存清洗结果")
            .setItems(choices) { _, i ->
                when {
                    // The choice is identified by its label text, so changing the labels above
                    // also changes which branch runs.
                    choices[i].startsWith("分章") -> {
                        // Must be set before the tree picker opens; `saveChaptersToTree` reads it
                        // when the picker returns.
                        pendingChapterSave = info
                        openTree.launch(null)
                    }
                    choices[i].contains("DOCX") -> createDocx.launch(suggestFileName(".docx"))
                    else -> createTxt.launch(suggestFileName(".txt"))
                }
            }
            .show()
    }

    private fun saveWholeText(uri: Uri) {
        val res = cleanResult ?: return
        // The text is captured on the UI thread before the worker starts.
        val cleaned = res.cleaned
        Thread {
            try {
                contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(TXT_BOM)  // UTF-8 BOM
                    os.write(cleaned.toByteArray(Charsets.UTF_8))
                }
                runOnUiThread { Toast.makeText(this, "已保存 TXT", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "保存失败：${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun saveWholeDocx(uri: Uri) {
        val res = cleanResult ?: return
        val cleaned = res.cleaned
        Thread {
            try {
                // `use` closes the stream even when `DocxWriter` throws, and the exception then
                // reaches the failure toast.
                contentResolver.openOutputStream(uri)?.use { os -> DocxWriter.write(cleaned, os) }
                runOnUiThread { Toast.makeText(this, "已保存 DOCX", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "保存失败：${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /** 把清洗后的整本文本按章节切分，落为 TXT 到用户选定的目录。
     *  有卷/部分标记时在其下按卷建子文件夹，再在里面放各章 TXT。文件名：序号_标题.txt */
    private fun saveChaptersToTree(treeUri: Uri) {
        val res = cleanResult ?: return
        val cleaned = res.cleaned
        // Both the clean result and the pending chapter info must still be present, or nothing is
        // written.
        val info = pendingChapterSave ?: return
        Thread {
            // Counts only files actually written, so the failure toast can report how far the save
            // got.
            var saved = 0
            try {
                val rootDoc: DocumentFile = DocumentFile.fromTreeUri(this, treeUri)
                    ?: throw IOException("无法访问所选目录")
                var curVolumeKey: String? = null
                var curVolumeDir: DocumentFile? = null
                var idx = 0
                for (ch in info.chapters) {
                    // The counter advances even for skipped chapters, so file numbers follow
                    // chapter order and may have gaps; if chapter 3 is empty, the files are 001,
                    // 002, 004.
                    idx++
                    val seg = cleaned.substring(ch.start, ch.end)
                        .trim('\n', ' ', '\t').trimEnd()   // 去掉首尾换行与空白
                    if (seg.isEmpty()) continue
                    // 卷变化时切换到对应子文件夹：已有同名目录则复用，否则新建，失败时退回根目录
                    if (ch.volume != null && ch.volume != curVolumeKey) {
                        curVolumeKey = ch.volume
                        val volKey = sanitizeName(ch.volume, 30)
                        curVolumeDir = rootDoc.findFile(volKey)?.takeIf { it.isDirectory }
                            ?: rootDoc.createDirectory(volKey) ?: rootDoc
                    }
                    // Chapters without a volume always go into the chosen root directory.
                    val targetDir = if (ch.volume != null) (curVolumeDir ?: rootDoc) else rootDoc
                    // Zero-padded to three digits, for example 7 gives "007_title.txt", so the
                    // files sort in chapter order.
                    val fname = "%03d_%s.txt".format(idx, sanitizeName(ch.title, 40))
                    // A file that cannot be created is skipped and not counted.
                    val file = targetDir.createFile("text/plain", fname) ?: continue
                    contentResolver.openOutputStream(file.uri)?.use { os ->
                        os.write(TXT_BOM)  // UTF-8 BOM
                        os.write(seg.toByteArray(Charsets.UTF_8))
                    }
                    saved++
                }
                runOnUiThread {
                    Toast.makeText(this, "已分章保存 $saved 个文件", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // 已写完的章节保留；部分中断不回滚，提示用户已落盘几个文件
                runOnUiThread {
                    // An exception stops the loop; files already written stay in place and the
                    // toast gives their count.
                    Toast.makeText(this, "保存中断：已保存 $saved 个（${e.message}）", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // ---------- 复制 / 分享 / 重新检测 ----------
    private fun copyCleaned() {
        val res = cleanResult ?: return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the full cleaned text, not the truncated preview.
        cm.setPrimaryClip(ClipData.newPlainText("cleaned", res.cleaned))
        Toast.makeText(this, "已复制清洗后的全文", Toast.LENGTH_SHORT).show()
    }

    private fun shareCleaned() {
        val res = cleanResult ?: return
        // Sends the full cleaned text through the system chooser.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, res.cleaned)
        }
        startActivity(Intent.createChooser(send, "分享清洗后的文本"))
    }

    private fun recheck() {
        val res = cleanResult ?: return
        // The cleaned text becomes the new input, so in file mode the banner shows the new length
        // before scanning.
        setActiveText(res.cleaned)   // 大文件不整段回显输入框
        if (importedText != null) refreshBanner()
        // `doScan` replaces the scan and clears `cleanResult`, after which the scan page is
        // selected so the user sees the new findings.
        doScan()
        findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_scan
    }

    companion object {
        // 超过此长度按文件模式处理（不在输入框全量回显）
        private const val FILE_MODE_THRESHOLD = 20_000
        /**
         * Written at the start of every TXT export, both the whole-book file and each chapter
         * file.
         */
        private val TXT_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        private const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        // 简短“标签”用作 X-ray 染色图标
        private val tagLetter = mapOf(
            "zw" to "Z", "tag" to "T", "vs" to "V", "bidi" to "B",
            "sp" to "S", "ctl" to "C", "shy" to "H", "homo" to "M",
            "pu" to "P", "aip" to "W"
        )
    }
}
