/*
 * Builds the whole screen in code as one scrolling column that onResume rebuilds each time the
 * activity returns. When usage access is missing, the column shows an explanation and a button to
 * the system settings. Otherwise it reads today's usage on a worker thread, merges it with the
 * stored day and hands the result to showDay on the UI thread. showDay draws the sticker bitmap
 * with save and share buttons, then lists per-app totals; tapping an app cycles its category and
 * redraws everything from the same DayUsage. The text and button helpers append to the column, so
 * the order of calls is the order on screen.
 */
package com.evsanex.pipstrail

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate

/** The app's one screen: the usage-access gate, then today's trail sticker and the apps list. Views are built in code. */
class MainActivity : Activity() {
    /**
     * The four lateinit fields are set in onCreate, which Android runs before onResume, so
     * onResume and every later method can use them.
     */
    private lateinit var reader: UsageReader
    private lateinit var history: HistoryStore
    private lateinit var categories: Categories
    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reader = UsageReader(this)
        history = HistoryStore(this)
        categories = Categories(this)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    override fun onResume() {
        super.onResume()
        // onResume runs again after returning from the usage-access settings, so the column is
        // cleared first; without this the gate and the day would stack.
        column.removeAllViews()
        if (!reader.hasPermission()) {
            text(getString(R.string.perm_title), 24f)
            text(getString(R.string.perm_body))
            button(R.string.perm_button) { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
            return
        }
        // The placeholder stays until showDay's own removeAllViews replaces it.
        text(getString(R.string.loading))
        // Reading and merging usage run off the UI thread, and only runOnUiThread touches views. A
        // resume that comes back quickly can start a second thread, and each thread redraws the
        // day when it finishes.
        Thread {
            // Asks for hours 0 to 24 of today, and merge returns whichever day is kept;
            // HistoryStoreTest shows the larger day wins for the same hours.
            val day = history.merge(reader.readDay(LocalDate.now(), 0, 24))
            runOnUiThread { showDay(day) }
        }.start()
    }

    /**
     * Yields one HourBlock per hour that has usage, in ascending hour order, so hours with no
     * entry get no block. Inside each block an unknown label falls back to the package name.
     */
    private fun blocksFor(day: DayUsage): List<HourBlock> = day.seconds.keys.sorted().map { hour ->
        val apps = day.seconds.getValue(hour).map { (pkg, seconds) ->
            val label = day.labels[pkg] ?: pkg
            AppUse(pkg, label, seconds, categories.of(pkg, label))
        }.sortedWith(AppsBySecondsDescending())
        // Only every third hour carries a label: 9 gives "9:00", while 10 and 11 give null.
        HourBlock(hour, apps, if (hour % 3 == 0) "$hour:00" else null)
    }

    private fun showDay(day: DayUsage) {
        column.removeAllViews()
        text(getString(R.string.window_title), 24f)
        text(getString(R.string.subtitle))
        val sticker = StickerRenderer.render(
            blocksFor(day), day.startHour, day.endHour, day.pickups,
            accent = getColor(R.color.pips_red),
            darkBackground = false,
            title = getString(R.string.caption),
            labels = StickerRenderer.Labels(
                screen = getString(R.string.screen),
                productive = getString(R.string.productive),
                pickups = getString(R.string.pickups),
                neutral = getString(R.string.neutral),
                distracting = getString(R.string.distracting),
                noData = getString(R.string.no_data),
                keyStraight = getString(R.string.key_straight),
                keyKinks = getString(R.string.key_kinks),
                keyLoops = getString(R.string.key_loops),
                top = getString(R.string.top),
                brand = getString(R.string.app_name)
            )
        )
        // adjustViewBounds keeps the bitmap's aspect ratio when the ImageView is scaled to the
        // column width.
        column.addView(ImageView(this).apply {
            adjustViewBounds = true
            setImageBitmap(sticker)
        })
        // Save and share both use the bitmap rendered above, so they match what is on screen.
        button(R.string.save) { save(day, sticker) }
        button(R.string.share) { share(sticker) }

        text(getString(R.string.apps_title), 20f)
        text(getString(R.string.apps_hint))
        // Adds each app's seconds across all hours; for example, 600 s at hour 9 plus 1200 s at
        // hour 10 gives 1800.
        val totals = HashMap<String, Int>()
        for (apps in day.seconds.values) for ((pkg, seconds) in apps) totals[pkg] = (totals[pkg] ?: 0) + seconds
        // The activity test expects the app with more total use to be listed first.
        for ((pkg, seconds) in totals.entries.sortedWith(EntriesByValueDescending())) {
            val label = day.labels[pkg] ?: pkg
            val category = categories.of(pkg, label)
            val name = when (category) {
                Category.PRODUCTIVE -> R.string.productive
                Category.NEUTRAL -> R.string.neutral
                Category.DISTRACTING -> R.string.distracting
            }
            // A tap stores the next category and calls showDay again with the same day, so the
            // list and the sticker are redrawn without reading usage again.
            text("$label  ·  ${Trail.fmtDuration(seconds)}  ·  ${getString(name)}").setOnClickListener {
                categories.set(pkg, category.next())
                showDay(day)
            }
        }

        text(getString(R.string.how_title), 20f)
        for (id in listOf(R.string.how1, R.string.how2, R.string.how3, R.string.privacy)) text(getString(id))
    }

    // Android 10+ writes the PNG to Pictures through MediaStore; older versions only say so.
    private fun save(day: DayUsage, sticker: Bitmap) {
        // RELATIVE_PATH is only accepted from API 29, so older devices get a toast and nothing is
        // written.
        if (Build.VERSION.SDK_INT < 29) {
            Toast.makeText(this, R.string.save_old_android, Toast.LENGTH_SHORT).show()
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "pips-trail-${day.date}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        // If MediaStore refuses the insert, the method returns without a toast.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // PNG is lossless, so the quality value 100 has no effect.
        contentResolver.openOutputStream(uri)?.use { sticker.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
    }

    // The PNG goes under the cache path that res/xml/file_paths names, shared through the manifest's FileProvider.
    private fun share(sticker: Bitmap) {
        // The same file name is used for every share, so each share overwrites the last image.
        val file = File(cacheDir, "shared/pips-trail.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { sticker.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.evsanex.pipstrail.files", file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }

    /**
     * Returns the new TextView so that callers can attach a click listener to a row.
     */
    private fun text(value: String, size: Float = 16f) = TextView(this).apply {
        text = value
        textSize = size
        setPadding(0, 12, 0, 12)
        column.addView(this)
    }

    /**
     * label is a string resource id, not text.
     */
    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        setText(label)
        setOnClickListener { onClick() }
        column.addView(this)
    }
}
