package com.fenralio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a user would: taps, the pickers' answers, dialogs and toasts. */
object Ui {
    fun start(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.type(text: String) { findViewById<TextView>(R.id.inputText).text = text }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Runs [action], then waits for the toast that it, or the thread that it starts, shows last. */
    fun awaitToast(action: () -> Unit): String {
        val before = ShadowToast.shownToastCount()
        action()
        repeat(500) {
            idle()
            val now = toast()
            if (ShadowToast.shownToastCount() > before && now != "正在导入…") return now!!
            Thread.sleep(10)
        }
        throw AssertionError("no toast")
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogMessage(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Answers the picker that the last tap started, and returns the intent it was started with. */
    fun Activity.answerPicker(action: String, result: Uri): Intent {
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(result))
        return request.intent
    }

    fun Activity.scan(text: String) { type(text); tap(R.id.btnScan) }

    /** Lays out a RecyclerView, as a frame would, and returns its rows. */
    fun Activity.rows(id: Int): List<View> {
        val list = findViewById<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 1000, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
