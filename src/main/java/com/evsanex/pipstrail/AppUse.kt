/*
 * Holds one app's seconds of use, display label and assigned category.
 */
package com.evsanex.pipstrail

data class AppUse(val app: String, val label: String, val seconds: Int, val category: Category)
