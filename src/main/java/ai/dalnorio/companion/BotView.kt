/*
 * Draws the companion mascot as a custom Android View, laying every part out in a fixed 200 by 200
 * unit space that is scaled to fit the view. reload reads each slot (theme, ears, eyes, hands,
 * shape, head, face, neck, held item) as a string through cfg into fields, and onDraw picks shapes
 * by matching those strings and the current mood. While attached, a self-rescheduling blink
 * runnable, a halo rotation animator and a vertical bob animator drive redraws, and a listener in
 * Bot.listeners reloads the look on change. All of these start in onAttachedToWindow and are
 * undone in onDetachedFromWindow.
 */
package ai.dalnorio.companion

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.random.Random

/** The companion mascot, drawn fully in Canvas. Layered slots: body shape, ears, eyes, hands,
 *  head, face, neck and held item. Alive: blinking, idle look-around, mood-driven face,
 *  a rotating halo and a gentle bob. */
class BotView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    // Explicit slot configuration handed to Bot.cfg; setting it reloads the look.
    var override: Map<String, String>? = null
        set(v) { field = v; reload() }
    /**
     * Unlike override, this setter does not call reload, so a change shows only after the next
     * reload.
     */
    var tryOnTarget = false  // without an [override], read the look through Premium.tryOn

    /** One resolver: an explicit [override] wins; otherwise the try-on look when [tryOnTarget] is set. */
    private fun cfg(k: String): String =
        Bot.cfg(context, k, override ?: if (tryOnTarget) Premium.tryOn else null)

    /**
     * Each mood picks its own mouth in onDraw; HAPPY, ACTIVE, THINKING and IDLE also change the
     * eyes, while CAUTIOUS and UNSURE add brow strokes.
     */
    enum class Mood { IDLE, ACTIVE, THINKING, HAPPY, CAUTIOUS, UNSURE }

    /** Registered in Bot.listeners while attached: reloads the look whenever it changes. */
    private val onChange: () -> Unit = {
        post { reload() }
    }

    /**
     * Only redraws; mood is not part of the slot config, so nothing is reloaded.
     */
    var mood: Mood = Mood.IDLE
        set(v) { field = v; invalidate() }

    /**
     * The init block's reload overwrites this with the theme looked up from cfg, so this value
     * only fills the field until then.
     */
    private var theme: Bot.Theme = Bot.theme(ctx)
    /**
     * Slot values stay empty until reload. Any value onDraw does not match falls through: ears,
     * eyes and the outfit slots then draw nothing extra, and shape draws a plain circle.
     */
    private var ears = ""; private var eyes = ""; private var hands = ""
    private var shape = ""; private var head = ""; private var face = ""; private var neck = ""; private var held = ""

    /**
     * Shared fill paint. Each step sets a shader or colour before drawing, and the shader is
     * nulled before plain-colour fills because a set shader takes over from the colour.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This pink is the default stroke colour. Glasses, headphones and held items change it, and
     * onDraw restores it afterwards.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = Color.parseColor("#FFC2EC")
    }
    /**
     * Path and RectF are reused on every frame instead of allocated; each use resets the path or
     * sets the rect first.
     */
    private val path = Path()
    private val oval = RectF()

    private var blink = false
    /**
     * The blinker sets lookY only within -0.5..0.5, while lookAt allows the full -1..1.
     */
    private var lookX = 0f; private var lookY = 0f      // pupil offset (-1..1)
    private var halo = 0f                                // rotating aura angle
    private var haloAnim: ValueAnimator? = null
    private var floatAnim: ValueAnimator? = null

    /**
     * Closes the eyes for 140 ms, picks a new gaze with a one-in-three chance, then reschedules
     * itself 2800 to 5399 ms later, since nextLong(2600) yields 0..2599.
     */
    private val blinker = object : Runnable {
        override fun run() {
            blink = true; invalidate()
            postDelayed({ blink = false; invalidate() }, 140)
            // Example: nextFloat values of 0.75 and 0.2 give lookX 0.5 and lookY -0.3.
            if (Random.nextInt(3) == 0) { lookX = (Random.nextFloat() * 2 - 1); lookY = Random.nextFloat() - 0.5f }
            postDelayed(this, 2800 + Random.nextLong(2600))
        }
    }

    init {
        // The init block runs after the property initializers above it, so the paints and fields
        // exist before reload draws from them.
        reload()
    }

    /**
     * An unknown theme name falls back to "pastel". The held item comes from the key "hand", which
     * is separate from "hands" that feeds the hands slot.
     */
    fun reload() {
        theme = Bot.THEMES[cfg("theme")] ?: Bot.THEMES.getValue("pastel")
        ears = cfg("ears"); eyes = cfg("eyes"); hands = cfg("hands")
        shape = cfg("shape"); head = cfg("head"); face = cfg("face"); neck = cfg("neck"); held = cfg("hand")
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The first blink comes 1.8 s after attaching; blinker then keeps rescheduling itself
        // until detach removes it.
        postDelayed(blinker, 1800)
        // onChange goes through post, so the reload runs on the view's UI thread whichever thread
        // fires the listener.
        Bot.listeners.add(onChange)
        // Slow rotating halo + a gentle vertical bob.
        haloAnim = ValueAnimator.ofFloat(0f, 360f).apply {
            // With a linear interpolator, the halo turns once every 10 s at constant speed.
            duration = 10_000; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { halo = it.animatedValue as Float; invalidate() }
            // When the system has animators disabled, neither animation starts, so the halo stays
            // at 0 degrees and the view does not bob.
            if (ValueAnimator.areAnimatorsEnabled()) start()
        }
        // Bobs 4 dp upward; at density 2.625 that is -10.5 px. REVERSE makes it rise and fall over
        // 2.4 s each way.
        floatAnim = ValueAnimator.ofFloat(0f, -resources.displayMetrics.density * 4f).apply {
            duration = 2400; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            // Moves the whole view through translationY rather than redrawing its content.
            addUpdateListener { translationY = it.animatedValue as Float }
            if (ValueAnimator.areAnimatorsEnabled()) start()
        }
    }

    override fun onDetachedFromWindow() {
        // Animators are cancelled and nulled so the next attach builds fresh ones.
        removeCallbacks(blinker); floatAnim?.cancel(); floatAnim = null
        haloAnim?.cancel(); haloAnim = null
        // Drops the listener added on attach, so a detached view is no longer reloaded by Bot
        // changes.
        Bot.listeners.remove(onChange)
        super.onDetachedFromWindow()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // s fits the 200-unit design box to the smaller side. Example: in a 400 by 300 px view s
        // is 1.5, the drawing spans 300 by 300 px and is shifted 50 px right and 0 px down.
        val u = 200f; val s = minOf(w, h) / u
        // Paired with the final restore at the end of onDraw.
        c.save()
        c.translate((w - u * s) / 2f, (h - u * s) / 2f)
        c.scale(s, s)

        // Outer pastel aura, just behind the body.
        p.shader = RadialGradient(100f, 104f, 98f,
            intArrayOf(Color.argb(110, 255, 95, 176), Color.argb(0, 124, 58, 237)), null, Shader.TileMode.CLAMP)
        // The aura gradient fades from translucent pink at the centre to fully transparent at
        // radius 98.
        c.drawCircle(100f, 104f, 98f, p)
        // Rotating halo ring in the theme colours.
        c.save(); c.rotate(halo, 100f, 104f)
        // The sweep spins with the canvas rotation set by halo, so theme.body needs at least three
        // entries.
        stroke.shader = SweepGradient(100f, 104f,
            intArrayOf(Color.TRANSPARENT, theme.body[1], Color.TRANSPARENT, theme.body[2], Color.TRANSPARENT), null)
        stroke.strokeWidth = 7f
        c.drawCircle(100f, 104f, 90f, stroke)
        // Cleared so that later strokes use a plain colour.
        stroke.shader = null
        c.restore()

        // ears (drawn behind body)
        p.shader = RadialGradient(100f, 60f, 110f, theme.hand[0], theme.hand[1], Shader.TileMode.CLAMP)
        // Ears use the hand-colour shader set just above and are drawn before the body so the body
        // covers their bases.
        when (ears) {
            "pointy" -> {
                path.reset()
                // Both triangles go into one path and are filled in a single draw.
                path.moveTo(36f, 70f); path.lineTo(40f, 18f); path.lineTo(78f, 40f); path.close()
                path.moveTo(164f, 70f); path.lineTo(160f, 18f); path.lineTo(122f, 40f); path.close()
                c.drawPath(path, p)
            }
            "round" -> { c.drawCircle(46f, 46f, 18f, p); c.drawCircle(154f, 46f, 18f, p) }
            "floppy" -> {
                // Each floppy ear is rotated about its own oval centre, (30, 84) and (170, 84), by
                // mirrored angles of +25 and -25 degrees.
                c.save(); c.rotate(25f, 30f, 84f); oval.set(18f, 54f, 42f, 114f); c.drawOval(oval, p); c.restore()
                c.save(); c.rotate(-25f, 170f, 84f); oval.set(158f, 54f, 182f, 114f); c.drawOval(oval, p); c.restore()
            }
            else -> {}
        }

        // body (shape sets the silhouette)
        p.shader = RadialGradient(72f, 62f, 120f, theme.body, floatArrayOf(0f, .3f, .65f, 1f), Shader.TileMode.CLAMP)
        // The shader above pairs theme.body with four stop positions, and RadialGradient rejects
        // arrays of unequal length, so every theme's body array must hold exactly four colours.
        drawBody(c)
        // arms
        p.shader = RadialGradient(100f, 120f, 100f, theme.hand[0], theme.hand[1], Shader.TileMode.CLAMP)
        // While blinking, the left arm rises 3 units and the right arm drops 3, giving a small
        // wave.
        val arm = if (blink) -3f else 0f
        oval.set(10f, 116f + arm, 34f, 142f + arm); c.drawOval(oval, p)
        oval.set(166f, 116f - arm, 190f, 142f - arm); c.drawOval(oval, p)
        // Cleared so the thumb and shield fills use their plain colours.
        p.shader = null
        if (hands == "thumbs") { // thumbs-up on the right arm
            p.color = theme.hand[0]
            // The thumb oval (y 96..122) starts above the right arm (y 116..142), so it sticks up
            // from it.
            oval.set(173f, 96f, 183f, 122f); c.drawOval(oval, p)
        }
        // The shield covers x 162..194, sitting over the right arm.
        if (hands == "shield") { // little pastel shield held low
            p.color = Color.parseColor("#7DD3FC")
            path.reset(); path.moveTo(162f, 112f); path.lineTo(194f, 112f); path.lineTo(194f, 126f)
            path.quadTo(194f, 144f, 178f, 152f); path.quadTo(162f, 144f, 162f, 126f); path.close()
            c.drawPath(path, p)
        }

        // Glossy highlight, then the face (the round screen) and its features, scaled down about
        // the face centre for the triangle and star shapes so they fit inside the silhouette.
        p.shader = null
        p.color = Color.argb(180, 255, 255, 255)
        // The highlight oval is centred on its own pivot (66, 58) and tilted by -28 degrees.
        c.save(); c.rotate(-28f, 66f, 58f); oval.set(42f, 46f, 90f, 70f); c.drawOval(oval, p); c.restore()
        // The face layer, from here to the matching restore, holds the face, cheeks, eyes, brows,
        // mouth and glasses, so all of them share the triangle or star scaling.
        c.save()
        // For the triangle, (100, 110) maps to (100, 132) and everything shrinks to 0.62 around
        // it; for example, the face corner (44, 66) lands near (65.3, 104.7). For the star, the
        // centre stays at (100, 110) with scale 0.74.
        if (shape == "triangle") { c.translate(100f, 132f); c.scale(0.62f, 0.62f); c.translate(-100f, -110f) }
        else if (shape == "star") { c.translate(100f, 110f); c.scale(0.74f, 0.74f); c.translate(-100f, -110f) }
        p.color = theme.face
        oval.set(44f, 66f, 156f, 156f); c.drawOval(oval, p)
        // cheeks
        p.color = Color.argb(150, 255, 111, 181)
        oval.set(54f, 122f, 72f, 131f); c.drawOval(oval, p)
        oval.set(128f, 122f, 146f, 131f); c.drawOval(oval, p)

        // eyes (happy arcs first, then blink, then sleepy, else open eyes)
        val happyEyes = mood == Mood.HAPPY
        stroke.strokeWidth = 6f
        // The two eye centres sit at x 76 and 124. The branch order gives happy arcs priority over
        // blinking, and blinking priority over sleepy eyes.
        for (cx in floatArrayOf(76f, 124f)) {
            if (happyEyes) {
                path.reset(); path.moveTo(cx - 11f, 104f); path.quadTo(cx, 90f, cx + 11f, 104f); c.drawPath(path, stroke)
            } else if (blink) {
                c.drawLine(cx - 11f, 102f, cx + 11f, 102f, stroke)
            } else if (eyes == "sleepy" && mood == Mood.IDLE) {
                path.reset(); path.moveTo(cx - 11f, 100f); path.quadTo(cx, 110f, cx + 11f, 100f); c.drawPath(path, stroke)
            } else {
                // Example: big eyes in ACTIVE mood give ry = 18 × 1.2 = 21.6 and a half-width of
                // 15.6.
                val big = when (eyes) { "big" -> 1.2f; "dot" -> 0.7f; else -> 1.0f }
                val ry = (if (mood == Mood.ACTIVE) 18f else 15f) * big
                p.color = Color.parseColor("#FFF4FB")
                oval.set(cx - 13f * big, 101f - ry, cx + 13f * big, 101f + ry); c.drawOval(oval, p)
                // At lookX 1 the pupil sits 4 units right of centre; THINKING raises it a further
                // 5 units.
                val px = cx + lookX * 4f; val py = 103f + lookY * 4f + if (mood == Mood.THINKING) -5f else 0f
                p.color = Color.parseColor("#3A0F7A"); c.drawCircle(px, py, 8f, p)
                p.color = Color.parseColor("#12052B"); c.drawCircle(px, py, 4.5f, p)
                p.color = Color.WHITE; c.drawCircle(px + 3.5f, py - 4.5f, 3f, p)
                // Sparkle eyes add a second, smaller glint below and left of the main one.
                if (eyes == "sparkle") { c.drawCircle(px - 3f, py + 3.5f, 1.6f, p) }
            }
        }
        // This width serves the brows, the stroked mouths and the glasses.
        stroke.strokeWidth = 4f
        // face accents: slanted brows for cautious, and the question arc for unsure
        if (mood == Mood.CAUTIOUS) {
            // Each brow's inner end is lower (larger y) than its outer end.
            c.drawLine(64f, 78f, 86f, 83f, stroke)
            c.drawLine(114f, 83f, 136f, 78f, stroke)
        }
        // UNSURE draws a single arc over the left eye only.
        if (mood == Mood.UNSURE) {
            path.reset()
            path.moveTo(64f, 82f); path.quadTo(76f, 74f, 86f, 79f); c.drawPath(path, stroke)
        }

        // mouth by mood
        path.reset()
        // The when covers every Mood value, so each mood draws exactly one mouth.
        when (mood) {
            Mood.ACTIVE -> { p.color = Color.parseColor("#FF6FB5"); oval.set(88f, 124f, 112f, 150f); c.drawOval(oval, p) }
            Mood.HAPPY -> { path.moveTo(82f, 126f); path.quadTo(100f, 152f, 118f, 126f); path.close(); p.color = Color.parseColor("#FF6FB5"); c.drawPath(path, p) }
            Mood.THINKING -> { c.drawLine(91f, 136f, 109f, 133f, stroke) }
            Mood.CAUTIOUS -> { path.moveTo(87f, 139f); path.quadTo(100f, 130f, 113f, 139f); c.drawPath(path, stroke) }
            Mood.UNSURE -> { path.moveTo(86f, 136f); path.quadTo(93f, 131f, 100f, 136f); path.quadTo(107f, 141f, 114f, 136f); c.drawPath(path, stroke) }
            Mood.IDLE -> { path.moveTo(86f, 131f); path.quadTo(100f, 143f, 114f, 131f); c.drawPath(path, stroke) }
        }

        // glasses sit on the face, under the outfit (scarf, hats, items)
        if (face == "glasses") {
            // The glasses temporarily recolour the stroke paint; the default pink is restored
            // right after.
            stroke.color = Color.parseColor("#2B2B52"); stroke.strokeWidth = 4f
            // The rims have radius 18 around the eye centres, so the bridge spans the gap from 76
            // + 18 = 94 to 124 - 18 = 106.
            c.drawCircle(76f, 101f, 18f, stroke)
            c.drawCircle(124f, 101f, 18f, stroke)
            c.drawLine(94f, 99f, 106f, 99f, stroke) // bridge
            stroke.color = Color.parseColor("#FFC2EC")
        }
        // Ends the face-layer scaling; everything below is drawn at full body scale.
        c.restore()

        // scarf (drawn after the face layer is restored, so it is not scaled with the face)
        if (neck == "scarf") {
            p.color = Color.parseColor("#FF7A59")
            path.reset()
            path.moveTo(46f, 160f); path.quadTo(100f, 186f, 154f, 160f); path.lineTo(156f, 174f)
            path.quadTo(100f, 200f, 44f, 174f); path.close(); c.drawPath(path, p)
            p.color = Color.parseColor("#E85D3F")
            // The scarf tail hangs from the band's lower edge on the right side.
            path.reset(); path.moveTo(128f, 176f); path.lineTo(138f, 198f); path.lineTo(124f, 200f); path.close(); c.drawPath(path, p)
        }
        // head item
        when (head) {
            "headphones" -> {
                // The headband arcs over the head from (28, 104) to (172, 104); the stroke colour
                // is reset before the cups are drawn.
                stroke.color = Color.parseColor("#3A2A6E"); stroke.strokeWidth = 8f
                path.reset(); path.moveTo(28f, 104f); path.quadTo(28f, 14f, 100f, 14f); path.quadTo(172f, 14f, 172f, 104f)
                c.drawPath(path, stroke)
                stroke.color = Color.parseColor("#FFC2EC")
                p.color = Color.parseColor("#FF9BE6")
                // The ear cups are rounded rects at each end of the band.
                oval.set(16f, 88f, 36f, 122f); c.drawRoundRect(oval, 8f, 8f, p)
                oval.set(164f, 88f, 184f, 122f); c.drawRoundRect(oval, 8f, 8f, p)
            }
            "bow" -> {
                p.color = Color.parseColor("#FF5FB0")
                path.reset(); path.moveTo(122f, 30f); path.lineTo(104f, 18f); path.lineTo(104f, 42f); path.close()
                // Both bow triangles meet at the knot (122, 30), and the knot circle covers the
                // join.
                path.moveTo(122f, 30f); path.lineTo(140f, 18f); path.lineTo(140f, 42f); path.close(); c.drawPath(path, p)
                p.color = Color.parseColor("#FFD6F3"); c.drawCircle(122f, 30f, 5f, p)
            }
            "cap" -> {
                p.color = Color.parseColor("#FF5FB0")
                // The dome's control point at y -8 lies above the design box; the curve itself
                // peaks well below it.
                path.reset(); path.moveTo(40f, 52f); path.quadTo(100f, -8f, 160f, 52f); path.close(); c.drawPath(path, p)
                p.color = Color.parseColor("#D1448E"); oval.set(36f, 48f, 120f, 58f); c.drawRoundRect(oval, 5f, 5f, p)
            }
        }
        // held item
        when (held) {
            "magnifier" -> { p.color = Color.argb(120, 200, 240, 255); c.drawCircle(32f, 160f, 15f, p); stroke.color = Color.parseColor("#FFD166"); stroke.strokeWidth = 5f; c.drawCircle(32f, 160f, 15f, stroke); stroke.color = Color.parseColor("#8A5A2B"); stroke.strokeWidth = 6f; c.drawLine(21f, 171f, 8f, 188f, stroke) }
            "mic" -> { p.color = Color.parseColor("#3A2A6E"); oval.set(18f, 106f, 28f, 138f); c.drawRoundRect(oval, 5f, 5f, p); p.color = Color.parseColor("#C9C9E8"); c.drawCircle(23f, 100f, 10f, p) }
            "stick" -> { stroke.color = Color.parseColor("#8A5A2B"); stroke.strokeWidth = 5f; c.drawLine(24f, 134f, 12f, 62f, stroke); p.color = Color.parseColor("#FFD166"); c.drawCircle(11f, 54f, 9f, p) }
        }
        // The magnifier and stick branches leave the stroke recoloured, so the default is reset
        // for the next frame.
        stroke.color = Color.parseColor("#FFC2EC")
        // Restores the save at the start of onDraw, undoing the centring translate and the scale.
        c.restore()
    }

    /** The body silhouette, chosen by [shape]; a plain circle by default. */
    private fun drawBody(c: Canvas) {
        // drawBody fills with whatever shader onDraw set on p just before the call.
        when (shape) {
            "rounded" -> { oval.set(26f, 30f, 174f, 178f); c.drawRoundRect(oval, 44f, 44f, p) }
            "square" -> { oval.set(28f, 32f, 172f, 176f); c.drawRoundRect(oval, 16f, 16f, p) }
            "star" -> {
                path.reset()
                // The star starts at its top point, radius 86 straight up from (100, 108).
                val start = bodyPoint(86f, -Math.PI / 2) // outer points of a 5-point star
                path.moveTo(start[0], start[1])
                for (i in 0 until 5) {
                    // Each step curves through an inner control point at radius 48, halfway
                    // between two outer points, to the next outer point 72 degrees on. Example for
                    // i = 0: control ≈ (128.2, 69.2), end ≈ (181.8, 81.4). After five steps the
                    // path is back at the start.
                    val a = -Math.PI / 2 + i * 2 * Math.PI / 5
                    val ctrl = bodyPoint(48f, a + Math.PI / 5)
                    val end = bodyPoint(86f, a + Math.PI / 5 * 2)
                    path.quadTo(ctrl[0], ctrl[1], end[0], end[1])
                }
                path.close(); c.drawPath(path, p)
            }
            "blob" -> { // slightly wobbly, irregular circle
                path.reset()
                // Four cubic segments run clockwise through roughly the top, right, bottom and
                // left, ending back at (100, 26).
                path.moveTo(100f, 26f)
                path.cubicTo(146f, 22f, 182f, 54f, 180f, 102f)
                path.cubicTo(178f, 150f, 150f, 184f, 100f, 182f)
                path.cubicTo(48f, 180f, 18f, 150f, 20f, 104f)
                path.cubicTo(22f, 56f, 54f, 30f, 100f, 26f)
                path.close(); c.drawPath(path, p)
            }
            "triangle" -> { // triangle with rounded corners
                path.reset()
                // The apex is at (100, 18) and the base at y 180; each corner is rounded by a
                // quadratic curve between the straight sides.
                path.moveTo(100f, 18f)
                path.quadTo(110f, 18f, 115f, 28f)
                path.lineTo(182f, 160f); path.quadTo(187f, 180f, 166f, 180f)
                path.lineTo(34f, 180f); path.quadTo(13f, 180f, 18f, 160f)
                path.lineTo(85f, 28f); path.quadTo(90f, 18f, 100f, 18f)
                path.close(); c.drawPath(path, p)
            }
            else -> c.drawCircle(100f, 104f, 80f, p)
        }
    }

    /** Point at radius r and angle a around (100, 108), for building the star silhouette. */
    private fun bodyPoint(r: Float, a: Double): FloatArray =
        floatArrayOf(100f + r * kotlin.math.cos(a).toFloat(), 108f + r * kotlin.math.sin(a).toFloat())

    /** Let the bot's eyes follow gaze, [-1..1] per axis. */
    fun lookAt(dx: Float, dy: Float) { lookX = dx.coerceIn(-1f, 1f); lookY = dy.coerceIn(-1f, 1f); invalidate() }
}
