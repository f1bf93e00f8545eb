package com.evsanex.pipstrail

import android.content.Context
import android.content.pm.ApplicationInfo
import org.json.JSONObject

/** Resolves an app's category: the user's pick wins, then the bundled categories.json, then the OS hint. */
class Categories(private val context: Context) {
    private val prefs = context.getSharedPreferences("categories", Context.MODE_PRIVATE)
    /**
     * Parsed once on first use. A missing or malformed categories.json gives empty defaults
     * instead of a crash.
     */
    private val defaults: Map<String, String> by lazy {
        runCatching {
            val apps = JSONObject(context.assets.open("categories.json").bufferedReader().use { it.readText() })
                .getJSONObject("apps")
            apps.keys().asSequence().associateWith { apps.getString(it) }
        }.getOrDefault(emptyMap())
    }

    /**
     * A stored pick always resolves, because unknown keys become NEUTRAL, so it blocks the bundled
     * defaults.
     */
    fun of(pkg: String, label: String): Category =
        prefs.getString(pkg, null)?.let { Category.from(it) }
            ?: defaults[pkg]?.let { Category.from(it) }   // bundled defaults match package first
            ?: defaults[label.lowercase()]?.let { Category.from(it) } // ...then a lowercase label
            ?: fromSystem(pkg)

    /**
     * apply() persists in the background, but later reads see the new value at once.
     */
    fun set(pkg: String, category: Category) = prefs.edit().putString(pkg, category.key).apply()

    // Anything the app declares as a game, video or social app defaults to distracting,
    // productivity apps to productive; everything else starts neutral.
    private fun fromSystem(pkg: String): Category = runCatching {
        // A package that is not installed throws, so the result falls back to NEUTRAL.
        when (context.packageManager.getApplicationInfo(pkg, 0).category) {
            ApplicationInfo.CATEGORY_GAME, ApplicationInfo.CATEGORY_VIDEO, ApplicationInfo.CATEGORY_SOCIAL -> Category.DISTRACTING
            ApplicationInfo.CATEGORY_PRODUCTIVITY -> Category.PRODUCTIVE
            else -> Category.NEUTRAL
        }
    }.getOrDefault(Category.NEUTRAL)
}
