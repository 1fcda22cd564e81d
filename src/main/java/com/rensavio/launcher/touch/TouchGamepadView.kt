/*
 * Turns multitouch into gamepad input and draws the pad. onTouchEvent hit-tests each new pointer
 * with controlAt and records a Held under that pointer's id. press, move and release send the held
 * control's values to the sink. onDraw reads the same held map and the placements to choose each
 * control's position, size and line or fill art. In editing mode the held map drives drags that
 * rewrite placements, and the sink is never called. releaseAll must run before the view is dropped
 * so that no button or axis is left pressed.
 */
package com.rensavio.launcher.touch

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import com.rensavio.launcher.touch.TouchGamepadLayout.Control
import com.rensavio.launcher.touch.TouchGamepadLayout.Placement
import com.rensavio.launcher.touch.TouchGamepadSprite.Skin

/**
 * Draws the pad's controls with the skin's art, the line art at rest and the fill art while held,
 * and turns touches into [sink] calls in SDL's game controller numbering: button codes as they
 * are, triggers 110/111 as axes 4/5, sticks 100/101 as axes 0/1 and 2/3, the d-pad 102 as buttons
 * 11 to 14. In [editing] mode a touch selects and drags a control instead, and hidden controls show
 * faintly.
 */
@SuppressLint("ViewConstructor")
class TouchGamepadView(
    context: Context,
    private val config: TouchGamepadConfig,
    private val settings: TouchGamepadSettings.Settings,
    private val sink: TouchGamepadSink,
    private val editing: Boolean = false,
    val placements: MutableMap<String, Placement> = TouchGamepadLayout.load(
        java.io.File(context.filesDir, config.customLayoutFile), config).toMutableMap(),
) : View(context) {

    /** What one pointer holds: the control, and for a stick its centre and for a d-pad its buttons. */
    private class Held(val control: Control, var cx: Float, var cy: Float, var dx: Float = 0f, var dy: Float = 0f,
                       var buttons: Set<Int> = emptySet())

    /**
     * One entry per finger that landed on a control, keyed by pointer id, so several controls can
     * be held at once. Entries are removed on that pointer's up event or by releaseAll.
     */
    private val held = HashMap<Int, Held>()
    /**
     * Drawables loaded by resource id, so each art resource is loaded at most once once it
     * resolves.
     */
    private val art = HashMap<Int, Drawable?>()
    /**
     * The pad size in pixels: 170 dp at density 3 gives 510 px. Control diameters are fractions of
     * this.
     */
    private val sizePx = settings.sizeDp * resources.displayMetrics.density
    // Labels are dark, as the control art is light at rest and pressed.
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x1B, 0x1B, 0x1B)
        textAlign = Paint.Align.CENTER
        textSize = 14f * resources.displayMetrics.density
    }

    /** The control the editor selected last. */
    var selected: String? = null
        private set

    init {
        isClickable = true
    }

    /**
     * A diameter of 0.3 with no placement scale and a sizePx of 510 gives a radius of 0.3 × 1 ×
     * 510 / 2 = 76.5 px.
     */
    private fun radius(c: Control) = c.diameter * (placements[c.key]?.scale ?: 1f) * sizePx / 2f
    /**
     * Placements and control defaults hold centres as fractions of the view, so a cx of 0.25 on a
     * 2400 px wide view is 600 px.
     */
    private fun centreX(c: Control) = (placements[c.key]?.cx ?: c.cx) * width
    private fun centreY(c: Control) = (placements[c.key]?.cy ?: c.cy) * height
    /**
     * Hidden controls still count as shown while editing, so they can be selected and moved.
     */
    private fun shown(c: Control) = editing || placements[c.key]?.hidden != true

    /** The nearest shown control that [x], [y] hits. */
    fun controlAt(x: Float, y: Float): Control? = config.controls.filter {
        // Among overlapping hits, the control whose centre has the smallest squared distance wins.
        // The square root is skipped because it does not change the order.
        shown(it) && TouchGamepadLayout.hits(it, centreX(it), centreY(it), radius(it), x, y)
    }.minByOrNull { (x - centreX(it)) * (x - centreX(it)) + (y - centreY(it)) * (y - centreY(it)) }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // A touch that misses every control is consumed only if another finger already
                // holds a control. Otherwise returning false on ACTION_DOWN lets the rest of that
                // gesture pass by this view.
                val control = controlAt(event.getX(index), event.getY(index)) ?: return held.isNotEmpty()
                if (editing) selected = control.key
                val skin = control.skin
                // A floating stick centres on the touch point, but not while editing, so a drag
                // there starts from the placed centre.
                val floating = skin is Skin.Stick && skin.floating && !editing
                held[id] = Held(control, if (floating) event.getX(index) else centreX(control),
                    if (floating) event.getY(index) else centreY(control))
                // press runs before move so that a stick or d-pad reports its first position at
                // once. For a plain button, move sends nothing.
                if (!editing) {
                    press(control)
                    move(held.getValue(id), event.getX(index), event.getY(index))
                }
            }
            // One ACTION_MOVE carries every pointer, so each one is checked. Pointers that hold no
            // control are skipped.
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                val h = held[event.getPointerId(i)] ?: continue
                if (editing) {
                    // The dragged control's centre follows the finger as a fraction clamped to
                    // 0..1. A finger at 2600 px on a 2400 px wide view stores 1.
                    val p = placements.getValue(h.control.key)
                    placements[h.control.key] = p.copy(cx = (event.getX(i) / width).coerceIn(0f, 1f),
                        cy = (event.getY(i) / height).coerceIn(0f, 1f))
                } else move(h, event.getX(i), event.getY(i))
            }
            // Only the lifted pointer's control is released. In editing nothing was pressed, so
            // nothing is sent.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> held.remove(id)?.let { if (!editing) release(it) }
            // A cancelled gesture drops every hold, and outside editing it also sends the
            // releases.
            MotionEvent.ACTION_CANCEL -> if (editing) held.clear() else releaseAll()
        }
        // Every handled event redraws, so art, nubs and d-pad arrows follow the holds.
        invalidate()
        return true
    }

    /**
     * Codes 110 and up are triggers sent as full axes: 110 → axis 4 and 111 → axis 5. Sticks and
     * d-pads send nothing here because move sends their first values.
     */
    private fun press(control: Control) {
        when (val skin = control.skin) {
            is Skin.Button -> if (skin.code >= 110) sink.axis(skin.code - 110 + 4, TouchGamepadLayout.AXIS_MAX)
                              else sink.button(skin.code, true)
            is Skin.Stick, is Skin.Cross -> Unit
        }
        // Vibration fires on each press of any control kind, sticks and d-pads included.
        if (settings.vibration) vibrate()
    }

    private fun move(h: Held, x: Float, y: Float) {
        // The offset is measured from the held centre, which is the touch-down point for a
        // floating stick and the control centre otherwise.
        h.dx = x - h.cx
        h.dy = y - h.cy
        when (val skin = h.control.skin) {
            is Skin.Stick -> {
                // Stick 100 maps to axes 0 and 1, and stick 101 to axes 2 and 3.
                val (ax, ay) = TouchGamepadLayout.stickAxes(h.dx, h.dy, radius(h.control), skin.grace)
                sink.axis((skin.code - 100) * 2, ax)
                sink.axis((skin.code - 100) * 2 + 1, ay)
            }
            is Skin.Cross -> {
                // Buttons the finger left are released before new ones are pressed, so sliding
                // from up to right sends up-off, then right-on. Unchanged buttons send nothing.
                val now = TouchGamepadLayout.crossButtons(h.dx, h.dy, radius(h.control))
                (h.buttons - now).forEach { sink.button(it, false) }
                (now - h.buttons).forEach { sink.button(it, true) }
                h.buttons = now
            }
            is Skin.Button -> Unit
        }
    }

    /**
     * Mirrors press: a trigger axis and both stick axes return to 0, and a d-pad releases each
     * button it still holds.
     */
    private fun release(h: Held) {
        when (val skin = h.control.skin) {
            is Skin.Button -> if (skin.code >= 110) sink.axis(skin.code - 110 + 4, 0) else sink.button(skin.code, false)
            is Skin.Stick -> {
                sink.axis((skin.code - 100) * 2, 0)
                sink.axis((skin.code - 100) * 2 + 1, 0)
            }
            is Skin.Cross -> h.buttons.forEach { sink.button(it, false) }
        }
    }

    /** Releases every held control. */
    fun releaseAll() {
        // In editing nothing reached the sink, so the holds are only cleared.
        if (!editing) held.values.forEach(::release)
        held.clear()
        invalidate()
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        // Without a vibrator service the press goes unfelt rather than failing.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * mutate gives this view its own drawable state, so the bounds and alpha set below do not leak
     * to other users of the resource.
     */
    private fun drawable(id: Int): Drawable? = art.getOrPut(id) { context.getDrawable(id)?.mutate() }

    private fun paint(canvas: Canvas, id: Int, l: Float, t: Float, r: Float, b: Float, alpha: Float) {
        drawable(id)?.apply {
            setBounds(l.toInt(), t.toInt(), r.toInt(), b.toInt())
            // Opacity is scaled to 0..255, so 0.75 becomes 191.
            this.alpha = (alpha * 255).toInt().coerceIn(0, 255)
            draw(canvas)
        }
    }

    override fun onDraw(canvas: Canvas) {
        for (c in config.controls) {
            if (!shown(c)) continue
            // Hidden controls, drawn only while editing, get 30% of the opacity: 0.75 × 0.3 =
            // 0.225.
            val alpha = settings.opacity * if (placements[c.key]?.hidden == true) 0.3f else 1f
            val x = centreX(c)
            val y = centreY(c)
            val r = radius(c)
            // Matched by identity, so each Control object collects only the pointers holding it.
            val holds = held.values.filter { it.control === c }
            when (val skin = c.skin) {
                is Skin.Button -> {
                    val a = skin.art ?: config.skin.art(skin.body)
                    paint(canvas, if (holds.isEmpty()) a.line else a.fill, x - r, y - r, x + r, y + r, alpha)
                    // Lowering the baseline by a third of the text size roughly centres the label
                    // on the control.
                    canvas.drawText(skin.label, x, y + text.textSize / 3, text)
                }
                is Skin.Stick -> {
                    val a = skin.art ?: config.skin.stick
                    paint(canvas, if (holds.isEmpty()) a.pad.line else a.pad.fill, x - r, y - r, x + r, y + r, alpha)
                    // n is half the nub's side, so nubDiameter is the nub's size as a fraction of
                    // the pad's diameter.
                    val n = r * a.nubDiameter
                    // Only the first pointer holding a stick moves its nub.
                    val h = holds.firstOrNull()
                    // Each axis is clamped to the radius on its own, which keeps the nub inside
                    // the pad's square.
                    val nx = x + (h?.dx ?: 0f).coerceIn(-r, r)
                    val ny = y + (h?.dy ?: 0f).coerceIn(-r, r)
                    paint(canvas, if (h == null) a.nub.line else a.nub.fill, nx - n, ny - n, nx + n, ny + n, alpha)
                }
                is Skin.Cross -> {
                    // The union of the buttons held by all pointers on this d-pad.
                    val down = holds.flatMap { it.buttons }.toSet()
                    // The order up, right, down, left must match the slot order of the skin's
                    // d-pad parts.
                    val codes = listOf(TouchGamepadLayout.DPAD_UP, TouchGamepadLayout.DPAD_RIGHT,
                        TouchGamepadLayout.DPAD_DOWN, TouchGamepadLayout.DPAD_LEFT)
                    config.skin.dpad.parts.forEachIndexed { slot, part ->
                        val box = config.skin.dpad.buttonBox(slot)
                        // The box holds left, top, right and bottom as fractions of the control's
                        // square. With r of 100 at x of 500, a left of 0.33 draws from 500 − 100 +
                        // 66 = 466.
                        paint(canvas, if (codes[slot] in down) part.fill else part.line,
                            x - r + box[0] * 2 * r, y - r + box[1] * 2 * r, x - r + box[2] * 2 * r, y - r + box[3] * 2 * r, alpha)
                    }
                }
            }
        }
    }
}
