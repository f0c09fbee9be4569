package com.fenralio.app

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheScanPageAndTheBottomBarShowsEachPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pages = listOf(R.id.pageScan, R.id.pageClean, R.id.pageAbout).map { activity.findViewById<View>(it) }
        fun shown() = pages.map { it.visibility == View.VISIBLE }
        assertEquals(listOf(true, false, false), shown())
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_clean
        assertEquals(listOf(false, true, false), shown())
        nav.selectedItemId = R.id.nav_about
        assertEquals(listOf(false, false, true), shown())
        nav.selectedItemId = R.id.nav_scan
        assertEquals(listOf(true, false, false), shown())
    }
}
