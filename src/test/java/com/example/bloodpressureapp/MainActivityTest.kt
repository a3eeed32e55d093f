/*
 * Drives MainActivity under Robolectric by reading and acting on its Compose semantics tree
 * directly. Each record call builds a fresh activity, fills its text fields in order and taps 記録.
 * The test then checks the listed readings, the advice placeholder, layout gaps and deletion.
 */
package com.example.bloodpressureapp

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    lateinit var activity: MainActivity

    /**
     * Expects the content view's first child to hold a Compose root as its own first child;
     * otherwise the !! or a cast throws.
     */
    fun nodes() = ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest)
        .semanticsOwner.getAllSemanticsNodes(true)

    /**
     * Sleeps and drains the main looper five times, so posted work settles before any lookup.
     */
    fun idle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /**
     * Readings are picked out by their slash, as in 120/80 脈拍60.
     */
    fun readings() = texts().filter { "/" in it }

    /**
     * Checks only each node's first text entry and returns the first match; it throws if nothing
     * matches.
     */
    fun node(text: String) = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == text }

    // Space between 記録 and a reading: the advice line, plus the graph's 200dp when it is drawn
    fun gap(reading: String) = node(reading).boundsInRoot.top - node("記録").boundsInRoot.bottom

    fun tap(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun record(vararg values: String) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Values are matched to text fields by position, so there must be at least one value per
        // field.
        nodes().filter { SemanticsActions.SetText in it.config }.forEachIndexed { i, node -> node.config[SemanticsActions.SetText].action!!(AnnotatedString(values[i])) }
        idle()
        tap("記録")
    }

    @Test
    fun recordsListsAdvisesAndDeletes() {
        // The blank first field yields no listed reading.
        record("", "90", "70")
        record("120", "80", "60")
        assertTrue(gap("120/80 脈拍60") < 100)
        record("135", "88", "72")
        assertEquals(listOf("135/88 脈拍72", "120/80 脈拍60"), readings())
        assertTrue("APIキーを設定してください" in texts())
        assertTrue(gap("135/88 脈拍72") > 200)
        // Hits the first 削除, which removes 135/88, the newest reading.
        tap("削除")
        assertEquals(listOf("120/80 脈拍60"), readings())
        // Uses the stub model, which echoes the prompt's first line.
        val advice = runBlocking { getAiAdvice(150, 95, "key") }
        assertTrue("150" in advice && "95" in advice)
    }
}
