package com.velrirex

import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Drives Compose under Robolectric through the semantics tree of every window (activity, dialogs, sheets). */

fun idle(ms: Long = 300) {
    // Frames only on clock advance: otherwise a sheet's animation runs frames at a frozen clock forever.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // A test that ended with a Compose frame asked for leaves Compose's shared dispatcher waiting for a frame
    // that Robolectric's reset dropped: running its frame callback lets it ask again.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }
    (callback.get(dispatcher) as Choreographer.FrameCallback).doFrame(SystemClock.uptimeNanos())
    var left = ms
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Robolectric draws no frames, so Compose is laid out here, as a drawn frame would.
        composeRoots().forEach { it.measureAndLayoutForTest() }
        left -= 16
    } while (left > 0)
}

fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms; on screen: ${texts()}" }
        idle(50)
        Thread.sleep(20)
    }
}

private fun roots(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    val field = global.getDeclaredField("mViews").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    return (field.get(instance) as List<View>).toList()
}

private fun composeRoots(view: View, into: MutableList<ViewRootForTest>) {
    if (view is ViewRootForTest) into += view
    if (view is ViewGroup) for (i in 0 until view.childCount) composeRoots(view.getChildAt(i), into)
}

private fun SemanticsNode.flatten(into: MutableList<SemanticsNode>) {
    into += this
    children.forEach { it.flatten(into) }
}

private fun composeRoots(): List<ViewRootForTest> =
    mutableListOf<ViewRootForTest>().also { found -> roots().filter { it.isAttachedToWindow }.forEach { composeRoots(it, found) } }

fun allNodes(): List<SemanticsNode> {
    val nodes = mutableListOf<SemanticsNode>()
    composeRoots().forEach { it.semanticsOwner.unmergedRootSemanticsNode.flatten(nodes) }
    return nodes
}

private fun SemanticsNode.labels(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

fun texts(): List<String> = allNodes().flatMap { it.labels() }

private fun matches(node: SemanticsNode, text: String, substring: Boolean) =
    node.labels().any { if (substring) it.contains(text) else it == text }

fun hasText(text: String, substring: Boolean = false): Boolean = allNodes().any { matches(it, text, substring) }

/** Clicks the node showing [text], or the nearest clickable parent of it. */
fun click(text: String, substring: Boolean = false) {
    val node = allNodes().firstOrNull { matches(it, text, substring) }
        ?: error("no node with text '$text'; on screen: ${texts()}")
    var target: SemanticsNode? = node
    while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
    val action = target?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("'$text' is not clickable")
    action()
    idle(1000)
}

private fun editable(fieldIndex: Int): SemanticsNode =
    allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(fieldIndex)
        ?: error("no editable field #$fieldIndex")

fun typeText(text: String, fieldIndex: Int = 0) {
    // As on a touch screen: clearing a field's focus then gives it to no other view.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    editable(fieldIndex).config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
    idle()
    editable(fieldIndex).config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    idle()
}

fun imeAction(fieldIndex: Int = 0) {
    editable(fieldIndex).config[SemanticsActions.OnImeAction].action?.invoke()
    idle()
}

fun setContentOf(activity: ComponentActivity, content: @Composable () -> Unit) {
    activity.setContent { content() }
    idle()
}
