// Helpers over the running Compose UI without compose ui-test, which is not served here. They read
// the merged semantics tree of every window, since ModalBottomSheet and dialogs have their own.
package es.selvolin.sismo.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.runtime.snapshots.Snapshot
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Screen {
    /** The root view of every window, bottom first. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global)
        @Suppress("UNCHECKED_CAST")
        return (views as List<View>).toList().filter { it.isAttachedToWindow && it.windowVisibility == View.VISIBLE }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    /** Every merged semantics node with its Compose root, window by window, bottom window first. */
    private fun tree(): List<Pair<ViewRootForTest, SemanticsNode>> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return windows().flatMap(::composeRoots).flatMap { r -> walk(r.semanticsOwner.rootSemanticsNode).map { r to it } }
    }

    fun nodes(): List<SemanticsNode> = tree().map { it.second }

    fun labels(n: SemanticsNode): List<String> = with(n.config) {
        (getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            (getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    }

    fun texts(): List<String> = nodes().flatMap(::labels).filter { it.isNotBlank() }

    fun idle(rounds: Int = 6) = repeat(rounds) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    // Only the topmost window takes input, as on a phone: a sheet or dialog covers what is behind
    // it. An exact label wins over one that only contains it.
    private fun find(label: String, accept: (SemanticsNode) -> Boolean = { true }): Pair<ViewRootForTest, SemanticsNode> {
        idle()
        val all = tree()
        val top = all.filter { it.first === all.last().first }
        return top.firstOrNull { (_, n) -> labels(n).any { it == label } && accept(n) }
            ?: top.firstOrNull { (_, n) -> labels(n).any { it.contains(label) } && accept(n) }
            ?: throw AssertionError("No hay \"$label\" en la ventana de arriba" +
                (if (top.size < all.size) " (una hoja o un diálogo tapa el resto)" else "") + ". Se ve:\n" + texts().joinToString("\n"))
    }

    fun click(label: String) {
        var n: SemanticsNode? = find(label).second
        // The text itself or the nearest clickable ancestor takes the click.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("\"$label\" no se puede pulsar")
        action()
        idle()
    }

    fun type(label: String, text: String) {
        val n = find(label) { it.config.getOrNull(SemanticsActions.SetText) != null }.second
        n.config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString(text))
        idle()
    }

    /** A real long press in the middle of the node, through touch events, for pointerInput gestures. */
    fun longPress(label: String) = press(label, 0f, 0f, long = true)

    /** A real quick tap at [dx], [dy] pixels from the middle of the node, through touch events. */
    fun tap(label: String, dx: Float, dy: Float) = press(label, dx, dy, long = false)

    private fun press(label: String, dx: Float, dy: Float, long: Boolean) {
        val (root, n) = find(label)
        val c = n.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, c.x + dx, c.y + dy, 0))
        // Compose times the long press with a real delay, so this really waits.
        if (long) repeat(8) { Thread.sleep(100); idle(2) }
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, c.x + dx, c.y + dy, 0))
        idle()
    }

    /** Idles, and really sleeps a little since the network runs on Dispatchers.IO, until [text] shows. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): String {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            idle()
            texts().firstOrNull { it.contains(text) }?.let { return it }
            if (System.nanoTime() > end) throw AssertionError("No aparece \"$text\". Se ve:\n" + texts().joinToString("\n"))
            Thread.sleep(50)
        }
    }

    /** Draws every window into one PNG; needs @GraphicsMode(NATIVE). */
    fun screenshot(file: File) {
        val all = windows()
        val main = all.first()
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        all.forEach { v ->
            val attrs = v.layoutParams as? WindowManager.LayoutParams
            if (v !== main && attrs != null && attrs.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((attrs.dimAmount * 255).toInt(), 0, 0, 0))
            // A smaller window, like a dialog, is drawn centred.
            canvas.save(); canvas.translate((main.width - v.width) / 2f, (main.height - v.height) / 2f)
            v.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
