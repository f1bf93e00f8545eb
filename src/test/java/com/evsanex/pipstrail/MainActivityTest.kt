/*
 * Drives MainActivity end to end under Robolectric with fake usage events. The helpers walk the
 * activity's view tree, find rows by their leading text, and poll the main looper until the
 * sticker appears. The tests cover the permission gate, the sticker size and app order, category
 * cycling by tap, saving to MediaStore, and sharing through the FileProvider.
 */
package com.evsanex.pipstrail

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // Notes for a minute, then Chat for almost two, all within the last three minutes of today.
    private fun feedUsage() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // Timestamps count seconds back from now. Notes gets 60 s, shown as "1m", and Chat gets
        // 110 s, shown as "2m".
        fun event(pkg: String, type: Int, ago: Long) = usage.addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main")
                .setTimeStamp(now - ago * 1000).setEventType(type).build()
        )
        event("com.example.notes", UsageEvents.Event.MOVE_TO_FOREGROUND, 180)
        event("com.example.notes", UsageEvents.Event.MOVE_TO_BACKGROUND, 120)
        event("com.example.chat", UsageEvents.Event.MOVE_TO_FOREGROUND, 120)
        event("com.example.chat", UsageEvents.Event.MOVE_TO_BACKGROUND, 10)
    }

    private fun views(activity: MainActivity): List<View> {
        // Follows the layout MainActivity builds: the content frame holds the ScrollView, which
        // holds the column.
        val scroll = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val column = scroll.getChildAt(0) as ViewGroup
        return (0 until column.childCount).map { column.getChildAt(it) }
    }

    /**
     * Button extends TextView, so the same lookup also finds the Save and Share buttons by their
     * labels.
     */
    private fun row(activity: MainActivity, text: String) =
        views(activity).filterIsInstance<TextView>().first { it.text.startsWith(text) }

    // The day is read off the UI thread; run the main looper until it is shown.
    private fun awaitDay(activity: MainActivity) {
        // Polls up to 500 times, 10 ms apart, so the worker thread has about five seconds to post
        // the day.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (views(activity).any { it is ImageView }) return
            Thread.sleep(10)
        }
        throw AssertionError("the day was never shown")
    }

    private fun launchDay(): MainActivity {
        feedUsage()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitDay(activity)
        return activity
    }

    private fun sticker(activity: MainActivity) =
        (views(activity).filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap

    @Test
    fun gateAsksForUsageAccessThenShowsTheDay() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Setting the usage-stats op to ignored for this app is what makes the activity draw the
        // gate.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(row(activity, app.getString(R.string.perm_title)).isShown)
        // The settings button is the last view the gate adds.
        views(activity).last().performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Pausing and resuming runs onResume again, which clears the gate and loads the day now
        // that access is allowed.
        controller.pause().resume()
        awaitDay(activity)
    }

    @Test
    fun dayShowsStickerAndAppsInOrderOfUse() {
        val activity = launchDay()
        // The sticker is 1080 by 1350 pixels.
        assertEquals(1080 to 1350, sticker(activity).let { it.width to it.height })
        val rows = views(activity).filterIsInstance<TextView>().map { it.text.toString() }
        val chat = rows.indexOf("Chat  ·  2m  ·  Neutral")
        val notes = rows.indexOf("Notes  ·  1m  ·  Neutral")
        assertTrue("$rows", chat >= 0 && notes > chat)
    }

    @Test
    fun tapCyclesTheAppsCategory() {
        val activity = launchDay()
        // One tap moves Notes from Neutral to Distracting, and the next line shows the choice was
        // stored.
        row(activity, "Notes").performClick()
        assertEquals("Notes  ·  1m  ·  Distracting", row(activity, "Notes").text.toString())
        assertEquals(Category.DISTRACTING, Categories(app).of("com.example.notes", "Notes"))
    }

    @Test
    fun saveWritesThePngToPictures() {
        val activity = launchDay()
        row(activity, app.getString(R.string.save)).performClick()

        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val id = app.contentResolver.query(images, null, null, null, null)!!.use { rows ->
            assertEquals(1, rows.count)
            rows.moveToFirst()
            assertEquals("image/png", rows.getString(rows.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)))
            rows.getLong(rows.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
        }
        val saved = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!
            .use { BitmapFactory.decodeStream(it) }
        assertEquals(1080 to 1350, saved.width to saved.height)
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsThePngThroughTheFileProvider() {
        val activity = launchDay()
        row(activity, app.getString(R.string.share)).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.evsanex.pipstrail.files", uri.authority)
        // Opening the URI through the content resolver shows that the provider serves the cached
        // PNG.
        val shared = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(1080 to 1350, shared.width to shared.height)
    }
}
