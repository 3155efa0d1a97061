/*
 * Lists the pickup number display modes, each with a numeric value and the string and drawable
 * resources for its menu entry.
 */
package com.fenletor.gopick.common.core

import com.fenletor.gopick.R

enum class DisplayMode(val value: Int, val title: Int, val icon: Int) {
    LIST_MODE(0, R.string.menu_more_list_mode_text, R.drawable.ico_detail_mode),
    SIMPLE_MODE(1, R.string.menu_more_simple_mode_text, R.drawable.ico_simple_mode)
}
