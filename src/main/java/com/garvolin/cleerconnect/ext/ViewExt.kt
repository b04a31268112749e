/*
 * Extension functions that set a view's visibility to visible, gone or invisible.
 */
package com.garvolin.cleerconnect.ext

import android.view.View

/**
 * View extension function
 */
fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}
