/*
 * Builds the app's dialogs in code, with no layout files: the support and payment dialog, the
 * appearance builder, the naming and language dialog, and the wake-word consent prompt. open() is
 * the entry point; it routes a menu key to a dialog builder or to a MainActivity action. Settings
 * are read and written through Bot.get and Bot.set, and unlock state through Premium. The
 * appearance builder pairs a horizontal carousel with the helpers nearest, center and shape, which
 * snap and restyle its items on every scroll.
 */
package ai.dalnorio.companion

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.InputFilter
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import kotlin.math.abs
import org.json.JSONObject

object Screens {

    /**
     * Routes a menu key to its dialog or activity action; a key not listed here does nothing. In
     * the QR dialog the negative button passes the pasted text to checkLink, but only when it is
     * non-blank after trimming.
     */
    fun open(a: MainActivity, key: String) {
        when (key) {
            "voice" -> a.startVoice()
            "image" -> AlertDialog.Builder(a)
                .setTitle(I18n.t(a, "m_image")).setMessage(I18n.t(a, "read_local"))
                .setPositiveButton("⚡ " + I18n.t(a, "last_shot")) { _, _ -> a.lastScreenshot() }
                .setNeutralButton("🖼️ " + I18n.t(a, "choose_photo")) { _, _ -> a.pickImage() }
                .show()
            "qr" -> {
                val input = EditText(a).apply { hint = I18n.t(a, "paste_upi"); setSingleLine() }
                AlertDialog.Builder(a).setTitle(I18n.t(a, "m_qr")).setView(input)
                    .setPositiveButton("📷 " + I18n.t(a, "scan_qr")) { _, _ -> a.scanQrCamera() }
                    .setNeutralButton("🖼️ " + I18n.t(a, "choose_photo")) { _, _ -> a.pickQrImage() }
                    .setNegativeButton(I18n.t(a, "check")) { _, _ ->
                        input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(a::checkLink)
                    }.show()
            }
            "mic" -> mic(a)
            "appearance" -> appearance(a)
            "name" -> name(a) {}
            "support" -> support(a)
        }
    }

    /** Support dialog: UPI plans and tips, payment-proof upload, unlock codes. */
    fun support(a: MainActivity) {
        // Density converts dp to pixels throughout, e.g. 20dp at density 2.0 gives 40px of
        // padding.
        val d = a.resources.displayMetrics.density
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), (8 * d).toInt())
        }

        // Local builders capture box and d; header and para append to box in call order, so the
        // order of calls below is the order on screen.
        fun txt(t: String, size: Float = 14f, bold: Boolean = false) = TextView(a).apply {
            text = t; textSize = size
            setPadding(0, (4 * d).toInt(), 0, (4 * d).toInt())
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
        fun header(t: String) = box.addView(txt(t, 15f, true))
        fun para(t: String, size: Float = 14f, bold: Boolean = false) = box.addView(txt(t, size, bold))
        fun btn(t: String, on: () -> Unit) = Button(a).apply {
            text = t; isAllCaps = false; setOnClickListener { on() }
        }

        para(I18n.c(a, "support.lead"))

        // When UPI is not ready, only a notice replaces the plans and tips, while the proof upload
        // and code sections below are still built.
        if (!Premium.upiReady()) {
            para(I18n.c(a, "support.soon"), bold = true)
        } else {
        // ── Payments via UPI QR ──
        header(I18n.c(a, "support.stepsTitle"))
        listOf("support.step1", "support.step2", "support.step3")
            .forEachIndexed { i, k -> para("${i + 1}. " + I18n.c(a, k, "email" to "support@mail.example")) }

        // Each plan is an (id, price) pair; the id picks the localized name, description and
        // preview, and the price is shown and encoded in its QR.
        for ((id, price) in Premium.plans(a)) {
            header(I18n.c(a, "support.plans.$id.name") + " — ₹$price")
            para(I18n.c(a, "support.plans.$id.desc"), 13f)
            // Preview what the plan unlocks.
            supportPreview(a, d, id)?.let { box.addView(it) }
            val qrBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            box.addView(LinearLayout(a).apply {
                addView(btn("📷 QR ₹$price") {
                    // The button toggles the plan's QR: the first tap builds it into qrBox, and
                    // the next tap clears it.
                    if (qrBox.childCount == 0) qrBox.addView(supportQrBlock(a, d, id, price))
                    else qrBox.removeAllViews()
                })
            })
            box.addView(qrBox)
        }
        header("☕ " + I18n.c(a, "tip.title", fallback = "Tip DalnoRio") + " · ₹10 / ₹15 / ₹20")
        val tipBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        box.addView(LinearLayout(a).apply {
            listOf(10, 15, 20).forEach { amt ->
                addView(Button(a).apply {
                    text = "₹$amt"; isAllCaps = false
                    // Only one tip QR is shown at a time, because each tap clears tipBox before
                    // adding the QR for that amount.
                    setOnClickListener { tipBox.removeAllViews(); tipBox.addView(supportQrBlock(a, d, null, amt)) }
                })
            }
        })
        box.addView(tipBox)
        } // end upiReady()

        // ── Upload payment proof ──
        header("📸 " + I18n.c(a, "support.up.title"))
        // The spinner labels are built from this same list in the same order, so the selected
        // position indexes straight back into plans at send time.
        val plans = Premium.plans(a)
        val planSpin = Spinner(a).apply {
            adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item,
                plans.map { "${I18n.c(a, "support.plans.${it.first}.name")} · ₹${it.second}" })
        }
        val utr = EditText(a).apply { hint = "UTR (e.g. 412345678901)"; setSingleLine(); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        val contact = EditText(a).apply { hint = I18n.c(a, "support.up.contact"); setSingleLine() }
        var chosen: Uri? = null
        val photoBtn = Button(a).apply { text = "🖼️ " + I18n.c(a, "support.up.photo"); isAllCaps = false }
        val upStatus = txt("", 13f)
        // pickProof delivers the chosen image later through its callback; the check mark on the
        // button tells the user a photo is held in chosen.
        photoBtn.setOnClickListener { a.pickProof { chosen = it; photoBtn.text = "✅ " + I18n.c(a, "support.up.photo") } }
        para(I18n.c(a, "support.up.plan"), 13f)
        box.addView(planSpin); box.addView(utr); box.addView(contact); box.addView(photoBtn)
        box.addView(btn("📤 " + I18n.c(a, "support.up.send")) {
            // No upload starts without a photo; the status line repeats the photo label as a
            // prompt.
            val uri = chosen ?: run { upStatus.text = "⚠️ " + I18n.c(a, "support.up.photo"); return@btn }
            // Without a type from the resolver, the upload is labeled image/jpeg.
            val ctype = a.contentResolver.getType(uri) ?: "image/jpeg"
            // The whole image is read into memory; any failure, including a null stream, becomes
            // null and is reported with the same size and format message.
            val bytes = runCatching { a.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
            // The limit is 3,000,000 bytes, so a 3.2 MB photo is refused before any network call.
            if (bytes == null || bytes.size > 3_000_000) { upStatus.text = "⚠️ JPG/PNG/WebP < 3 MB"; return@btn }
            val plan = plans[planSpin.selectedItemPosition].first
            upStatus.text = "…"
            Api.uploadProof(plan, utr.text.toString(), contact.text.toString().trim(), bytes, ctype) { r ->
                r.onSuccess {
                    // The server's id and token are stored as a claim, which the auto-refresh tick
                    // below polls until it is approved; optString gives an empty string for a
                    // missing field.
                    Premium.addClaim(a, it.optString("id"), it.optString("token"))
                    upStatus.text = "✅ " + I18n.c(a, "support.up.ok")
                    utr.setText(""); chosen = null; photoBtn.text = "🖼️ " + I18n.c(a, "support.up.photo")
                }.onFailure { upStatus.text = "⚠️ " + (it.message ?: "Upload failed") }
            }
        })
        box.addView(upStatus)

        // ── Unlock code and active unlocks ──
        header(I18n.c(a, "support.haveCode"))
        val code = EditText(a).apply { hint = "SB-…"; setSingleLine() }
        val status = txt("", 13f)
        val active = txt("", 13f)
        box.addView(code)
        box.addView(btn(I18n.c(a, "support.apply")) {
            status.text = "…"
            // Premium.add checks the code asynchronously; only on success is the field cleared and
            // the active list redrawn.
            Premium.add(a, code.text.toString()) { r: Result<JSONObject> ->
                status.text = if (r.isSuccess) I18n.c(a, "support.codeOk")
                else I18n.c(a, "support.codeBad")
                if (r.isSuccess) { code.setText(""); supportShowActive(a, active) }
            }
        })
        box.addView(status)
        // Fills the active-unlocks text once when the dialog is built; later calls come from a
        // successful code or from the refresh tick.
        supportShowActive(a, active)
        box.addView(active)

        para(I18n.c(a, "support.privacy"), 12f)

        // A null listener on the positive button just dismisses the dialog; dlg is kept so the
        // tick can tell when the dialog closed.
        val dlg = AlertDialog.Builder(a)
            .setTitle("💖 " + I18n.c(a, "support.title"))
            .setView(ScrollView(a).apply { addView(box) })
            .setPositiveButton(I18n.t(a, "close"), null)
            .show()
        // Light auto-refresh while the dialog is open, so claim decisions show without reopening.
        var tries = 0
        // Stops once the dialog is gone or after its 21st run, and reschedules itself every 8
        // seconds only while some claim is not approved, so with pending claims it polls for about
        // 160 seconds.
        val tick = object : Runnable {
            override fun run() {
                if (!dlg.isShowing || tries++ > 20) return
                // A claim counts as pending whenever its status is anything other than "approved",
                // including a missing status.
                val pending = Premium.claims(a).any { it.optString("status") != "approved" }
                if (pending) {
                    // A refresh is requested only when the status line has text, which happens
                    // once a send has been attempted in this dialog.
                    if (upStatus.text.isNotBlank()) Api.refreshClaims(a) { supportShowActive(a, active) }
                    box.postDelayed(this, 8000)
                }
            }
        }
        // Posting the first run to the view queue runs it after show() returns, on the UI thread.
        box.post(tick)
    }

    private fun supportQrBlock(a: MainActivity, d: Float, plan: String?, amount: Int?): LinearLayout {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        // The same bitmap is both displayed and saved, so the saved file matches the 180dp image
        // on screen.
        val bmp = Premium.qr(Premium.upi(plan, amount), (180 * d).toInt())
        box.addView(ImageView(a).also {
            it.setImageBitmap(bmp)
            it.layoutParams = LinearLayout.LayoutParams((180 * d).toInt(), (180 * d).toInt())
        })
        // Save to the gallery so it can be scanned in any UPI app.
        box.addView(Button(a).apply {
            text = "💾 Save QR"; isAllCaps = false
            setOnClickListener {
                // A 20-rupee tip is saved as "dalnorio-tip-20"; a null amount becomes "any".
                val ok = Premium.saveQr(a, bmp, "dalnorio-" + (plan ?: "tip") + "-" + (amount ?: "any"))
                Toast.makeText(a,
                    if (ok) "Saved to Pictures/DalnoRio — scan it from your UPI app" else "Couldn't save",
                    Toast.LENGTH_LONG).show()
            }
        })
        return box
    }

    /** Plan previews: locked shapes/themes to try on via the floating bot, or a short feature line. */
    private fun supportPreview(a: MainActivity, d: Float, plan: String): View? {
        // skins, lifetime and bundle preview every shape and theme not in the free sets, one
        // override map each; anim, deep30, plusm and plusy return a text line instead, and any
        // other plan gets no preview.
        val overlays: List<Map<String, String>> = when (plan) {
            "skins", "lifetime" ->
                Bot.SHAPES.keys.filter { it !in Premium.FREE_SHAPES }.map { mapOf("shape" to it) } +
                    Bot.THEMES.keys.filter { it !in Premium.FREE_THEMES }.map { mapOf("theme" to it) }
            "anim" -> return label(a, d, "✨ Sparkles · 🫧 Bounce · 💡 Glow · 💃 Wiggle · ✈️ Plane orbit · 💓 Heart beat · 🌈 Rainbow")
            "deep30" -> return label(a, d, "🔎 Unlimited deep checks with web sources + AI for 30 days")
            "plusm", "plusy" -> return label(a, d, "🎙️ ∞ voice · 📊 full history · 👪 family · ⚡ priority · 🔍 all image findings · 🏷️ no watermark · 👂 wake word")
            "bundle" -> Bot.SHAPES.keys.filter { it !in Premium.FREE_SHAPES }.map { mapOf("shape" to it) } +
                Bot.THEMES.keys.filter { it !in Premium.FREE_THEMES }.map { mapOf("theme" to it) }
            else -> return null
        }
        val row = HorizontalScrollView(a)
        val inner = LinearLayout(a)
        overlays.forEach { ov ->
            val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            box.addView(BotView(a).apply {
                // Map plus map lets the right side win, so each thumbnail is the current look with
                // only its own shape or theme swapped in.
                override = allPrefs(a) + ov
                layoutParams = LinearLayout.LayoutParams((72 * d).toInt(), (72 * d).toInt())
            })
            box.addView(TextView(a).apply { text = "Try on"; textSize = 11f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#FF5FB0")) })
            box.setOnClickListener {
                // tryOn gets the full preference map with the overlay applied; the toast tells the
                // user the floating bot shows it for 15 seconds.
                Premium.tryOn(allPrefs(a) + ov)
                Toast.makeText(a, "👀 Look at your floating bot (15 s)", Toast.LENGTH_SHORT).show()
            }
            // Each preview cell is 84dp wide and holds a 72dp bot, leaving a margin between cells
            // in the scroll row.
            inner.addView(box, LinearLayout.LayoutParams((84 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        row.addView(inner)
        return row
    }

    private fun label(a: MainActivity, d: Float, text: String) =
        TextView(a).apply { this.text = text; textSize = 13f; setPadding(0, (4 * d).toInt(), 0, (4 * d).toInt()) }

    private fun supportShowActive(a: MainActivity, view: TextView) {
        val unlocks = Premium.unlocks(a)
        // With no unlocks, one "none" line follows the heading; otherwise there is one line per
        // unlock with its plan name and its end date.
        view.text = I18n.c(a, "support.active") + ":\n" + if (unlocks.isEmpty())
            I18n.c(a, "support.none") else unlocks.joinToString("\n") { u ->
            val until = u.optString("until")
            val plan = I18n.c(a, "support.plans.${u.optString("plan")}.name")
            "✅ $plan — " + if (until.startsWith("9999")) I18n.c(a, "support.forever")
            else I18n.c(a, "support.until", "date" to until)
        }
    }

    /** Appearance builder: tabs of fields and a snapping carousel of options. */
    private fun appearance(a: MainActivity) {
        // linkedMapOf keeps insertion order, so the tab chips appear in this order and the first
        // tab opens by default; only the accessories tab has several fields and therefore
        // sub-chips.
        val tabs = linkedMapOf(
            I18n.t(a, "shape") to listOf("shape" to Bot.SHAPES),
            I18n.t(a, "color") to listOf("theme" to LinkedHashMap(Bot.THEMES.mapValues { it.value.label })),
            I18n.t(a, "nature") to listOf("nature" to LinkedHashMap(Bot.NATURES.mapValues {
                "${it.value.emoji} ${it.value.label}"
            })),
            I18n.t(a, "accessories") to listOf(
                "head" to Bot.HEAD, "face" to Bot.FACE, "neck" to Bot.NECK,
                "hand" to Bot.HELD, "ears" to Bot.EARS, "eyes" to Bot.EYES, "hands" to Bot.HANDS
            )
        )
        val d = a.resources.displayMetrics.density
        // Rounds toward zero, e.g. 110dp at density 2.75 gives 302px.
        val px = { v: Int -> (v * d).toInt() }

        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(8), px(8), px(8), 0)
        }
        // The large preview bot shows either the saved look or, through override, a locked option
        // being previewed.
        val big = BotView(a).apply {
            layoutParams = LinearLayout.LayoutParams(px(150), px(150)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        }
        root.addView(big)

        val tabsRow = LinearLayout(a).apply { gravity = Gravity.CENTER }
        val subsRow = LinearLayout(a).apply { gravity = Gravity.CENTER }
        val ring = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        // Re-shapes the ring items while it scrolls.
        val scroll = object : HorizontalScrollView(a) {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                super.onScrollChanged(l, t, oldl, oldt)
                shape(this, ring)
            }
        }.apply {
            isHorizontalScrollBarEnabled = false
            addView(ring)
        }
        root.addView(HorizontalScrollView(a).apply { addView(tabsRow); isHorizontalScrollBarEnabled = false })
        root.addView(HorizontalScrollView(a).apply { addView(subsRow); isHorizontalScrollBarEnabled = false })
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(150)))
        val saved = TextView(a).apply {
            text = I18n.t(a, "saved"); gravity = Gravity.CENTER; setTextColor(Color.GRAY)
            textSize = 12f
        }
        root.addView(saved)

        fun showField(field: String, opts: Map<String, String>) {
            ring.removeAllViews()
            // Edge gutters let the side options reach center.
            val side = ((a.resources.displayMetrics.widthPixels - px(110)) / 2 - px(40))
            ring.setPadding(side, 0, side, 0)
            // Keys keep the option order, so a child's index in the ring equals its index here;
            // both snapping and centering depend on that.
            val keys = opts.keys.toList()
            keys.forEach { key ->
                val col = LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The tag stores the option key on its column view.
                    tag = key
                }
                col.addView(BotView(a).apply {
                    override = allPrefs(a) + (field to key)
                    layoutParams = LinearLayout.LayoutParams(px(96), px(96))
                })
                // Locked options are still listed and tappable, but marked with a lock so that
                // selecting them only previews them.
                val locked = Premium.locked(a, field, key)
                col.addView(TextView(a).apply {
                    text = (if (locked) "🔒 " else "") + opts[key]
                    textSize = 12f; gravity = Gravity.CENTER
                })
                // A tap saves or previews the option, then glides its column to the center.
                col.setOnClickListener { select(a, field, key, big); center(scroll, ring, keys.indexOf(key), true) }
                ring.addView(col, LinearLayout.LayoutParams(px(110), ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // On finger lift, after a 120ms delay, the ring snaps to the item nearest the center
            // and selects it; returning false leaves normal scrolling and flinging to the scroll
            // view.
            scroll.setOnTouchListener { v, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_UP) v.postDelayed({
                    val i = nearest(scroll, ring); center(scroll, ring, i, true); select(a, field, keys[i], big)
                }, 120)
                false
            }
            // Posted so that the children have been laid out and have real positions; a stored
            // value not among the keys gives −1, which is raised to the first item.
            scroll.post { center(scroll, ring, keys.indexOf(Bot.get(a, field)).coerceAtLeast(0), false) }
        }

        fun chip(label: String, on: Boolean, onClick: () -> Unit) = TextView(a).apply {
            text = label; textSize = 13f
            setPadding(px(12), px(6), px(12), px(6))
            setOnClickListener { onClick() }
            setTypeface(typeface, if (on) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(if (on) Color.parseColor("#FF5FB0") else Color.GRAY)
        }

        fun showTab(name: String) {
            tabsRow.removeAllViews()
            // Rebuilding the chips on every switch moves the bold pink highlight to the chosen
            // tab.
            tabs.keys.forEach { t -> tabsRow.addView(chip(t, t == name) { showTab(t) }) }
            val fields = tabs[name]!!
            subsRow.removeAllViews()
            // Sub-chips appear only for tabs with several fields, and they are never highlighted;
            // the first field's carousel opens either way.
            if (fields.size > 1) fields.forEach { (f, o) -> subsRow.addView(chip(f, false) { showField(f, o) }) }
            showField(fields[0].first, fields[0].second)
        }
        showTab(tabs.keys.first())

        // Choices are stored by select() as soon as they are made, so the save button only closes
        // the dialog.
        AlertDialog.Builder(a).setTitle(I18n.t(a, "choose_bot"))
            .setView(root)
            .setPositiveButton(I18n.t(a, "save"), null).show()
    }

    /**
     * Reads the ten look fields into a map; the name and language are not included, since the
     * thumbnails only need the look.
     */
    private fun allPrefs(a: MainActivity): Map<String, String> =
        listOf("theme", "nature", "shape", "ears", "eyes", "hands", "head", "face", "neck", "hand")
            .associateWith { Bot.get(a, it) }

    private fun select(a: MainActivity, field: String, key: String, big: BotView) {
        // A locked choice is shown on the large bot but not stored, and the method returns before
        // Bot.set.
        if (Premium.locked(a, field, key)) {
            big.override = allPrefs(a) + (field to key) // preview the cosmetic
            Toast.makeText(a, "🔒 " + I18n.c(a, "premium.skinsLocked"), Toast.LENGTH_SHORT).show()
            return
        }
        // Clears any leftover locked preview before the saved look is applied again.
        big.override?.let { big.override = null }
        // Picking the value already stored changes nothing and skips the reload.
        if (Bot.get(a, field) == key) return
        Bot.set(a, field, key)
        // Choosing a nature also stores that nature's head and hand items, replacing the current
        // ones.
        if (field == "nature") {
            Bot.NATURES[key]?.let {
                Bot.set(a, "head", it.head)
                Bot.set(a, "hand", it.hand)
            }
        }
        big.reload()
    }

    // ─── name the companion (+ language) ───
    fun name(a: MainActivity, then: () -> Unit) {
        val d = a.resources.displayMetrics.density
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), 0)
        }
        val input = EditText(a).apply {
            hint = "Chiku, Sachu, Bubbles…"
            setSingleLine()
            setText(Bot.get(a, "name"))
            // The filter caps the name at 16 characters, and the save handler requires at least 2
            // after trimming, which matches the "2–16" error.
            filters = arrayOf(InputFilter.LengthFilter(16))
        }
        val names = I18n.names(a)
        val langRow = Spinner(a).apply {
            adapter = ArrayAdapter(
                a, android.R.layout.simple_spinner_dropdown_item, names.map { it.value }
            )
            val current = Bot.lang(a)
            // Preselects the current language, or the first entry when it is not in the list.
            setSelection(names.keys.indexOfFirst { it == current }.coerceAtLeast(0))
        }
        box.addView(input)
        box.addView(langRow)

        // Not cancelable, so the dialog closes only through a valid save.
        val dlg = AlertDialog.Builder(a)
            .setTitle(Bot.nature(a).emoji + " " + I18n.t(a, "name_q"))
            .setView(box)
            .setPositiveButton(I18n.t(a, "save"), null)
            .setCancelable(false)
            .show()
        // Own click handler so a too-short name keeps the dialog open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val v = input.text.toString().trim()
            if (v.length < 2) {
                input.error = "2–16"; return@setOnClickListener
            }
            // The spinner was filled from names in the same iteration order, so its position maps
            // back to the matching language key.
            Bot.set(a, "lang", names.keys.elementAt(langRow.selectedItemPosition))
            Bot.set(a, "name", v)
            dlg.dismiss()
            a.sayHi()
            // The callback runs only after a successful save; mic() uses it to come back once a
            // name exists.
            then()
        }
    }

    // ─── wake-word mic consent ───
    private fun mic(a: MainActivity) {
        if (Bot.get(a, "name").isBlank()) {
            // Opens naming first and then returns to this consent prompt after a valid save;
            // cancelling is not possible, so the flow only goes on through a save.
            name(a) { mic(a) } // a wake word needs a wake target
            return
        }
        AlertDialog.Builder(a)
            .setTitle("🎙️ " + I18n.t(a, "wake_on"))
            .setMessage(
                I18n.t(a, "mic_why").substringBefore(". ") + ".\n\n" +
                "“${Bot.botName(a)}” → “${I18n.t(a, "yes_master")}”\n\n" +
                "Android shows a notification while DalnoRio listens. " +
                "Turn it off anytime in Settings."
            )
            .setPositiveButton(I18n.t(a, "allow")) { _, _ -> a.requestMic() }
            .setNegativeButton(I18n.t(a, "not_now"), null)
            .show()
    }

    // ─── carousel: index of the item nearest the center ───
    private fun nearest(s: HorizontalScrollView, ring: LinearLayout): Int {
        // The ring is the scroll view's only child, so child left positions and scrollX share one
        // coordinate space; the smallest distance wins, and a tie keeps the earlier index.
        val mid = s.scrollX + s.width / 2
        var best = 0; var bestDist = Int.MAX_VALUE
        for (i in 0 until ring.childCount) {
            val c = ring.getChildAt(i)
            val dist = abs(c.left + c.width / 2 - mid)
            if (dist < bestDist) { bestDist = dist; best = i }
        }
        return best
    }

    private fun center(s: HorizontalScrollView, ring: LinearLayout, i: Int, smooth: Boolean) {
        // Nothing happens for an index with no child, e.g. when the ring is empty.
        val c = ring.getChildAt(i) ?: return
        val target = c.left + c.width / 2 - s.width / 2
        // An instant scrollTo does not report a change when the position is already at the target,
        // so shape is called directly to style the items anyway.
        if (smooth) s.smoothScrollTo(target, 0) else s.scrollTo(target, 0).also { shape(s, ring) }
    }

    // items shrink, fade and sink as they leave the center
    private fun shape(s: HorizontalScrollView, ring: LinearLayout) {
        // Distance is normalized by half the view width and capped at 1: an item 150px from center
        // in a 600px view gives 0.5, scale 0.8, alpha 0.7 and a 7.5px drop.
        val mid = s.scrollX + s.width / 2f
        for (i in 0 until ring.childCount) {
            val c = ring.getChildAt(i)
            val dist = minOf(1f, abs(c.left + c.width / 2f - mid) / (s.width / 2f))
            c.scaleX = 1f - 0.4f * dist
            c.scaleY = 1f - 0.4f * dist
            c.alpha = 1f - 0.6f * dist
            c.translationY = 30f * dist * dist // soft wave depth
        }
    }
}
