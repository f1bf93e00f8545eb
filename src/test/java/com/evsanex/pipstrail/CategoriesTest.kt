/*
 * Tests Categories against Robolectric's package manager and resources. The first test checks
 * which source wins, from a user pick through bundled package and label defaults down to the OS
 * app category, and that picks persist across instances. The second test checks that string and
 * color resources resolve to the values the app expects.
 */
package com.evsanex.pipstrail

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun userPickThenPackageThenLabelThenSystemHint() {
        // Installs a fake app whose OS category is GAME, which gives the system hint for
        // "com.example.game".
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.game"
                category = ApplicationInfo.CATEGORY_GAME
            }
        })
        val categories = Categories(context)

        // bundled package default beats the bundled label default ("gmail" is productive)
        assertEquals(Category.DISTRACTING, categories.of("com.google.android.youtube", "Gmail"))
        // This package has no bundled default, so the "Gmail" label makes it productive.
        assertEquals(Category.PRODUCTIVE, categories.of("com.example.mail", "Gmail"))
        // the label default beats the OS hint; without either, the hint decides
        assertEquals(Category.PRODUCTIVE, categories.of("com.example.game", "Gmail"))
        assertEquals(Category.DISTRACTING, categories.of("com.example.game", "Some Game"))
        // When no source matches, the category is NEUTRAL.
        assertEquals(Category.NEUTRAL, categories.of("com.example.unknown", "Unknown"))

        // Each check below uses a new Categories instance, so these picks must be read back from
        // storage. They override the bundled package default for YouTube and the OS hint for the
        // game.
        categories.set("com.google.android.youtube", Category.PRODUCTIVE)
        categories.set("com.example.game", Category.NEUTRAL)
        assertEquals(Category.PRODUCTIVE, Categories(context).of("com.google.android.youtube", "YouTube"))
        assertEquals(Category.NEUTRAL, Categories(context).of("com.example.game", "Some Game"))
    }

    @Test
    fun resourcesResolveByCommittedIds() {
        assertEquals("Pips Trail", context.getString(R.string.app_name))
        assertEquals("Top: {app}", context.getString(R.string.top))
        // 0xFFE5484D is a full-alpha ARGB literal; toInt turns it into the signed Int that
        // getColor returns.
        assertEquals(0xFFE5484D.toInt(), context.getColor(R.color.pips_red))
    }
}
