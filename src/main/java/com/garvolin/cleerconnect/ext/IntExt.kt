package com.garvolin.cleerconnect.ext

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Convert layout id to View
 * @param context Context
 * @param root Parent ViewGroup
 * @param attachToRoot Whether to attach to parent ViewGroup
 */
fun Int.toView(context: Context,
               root: ViewGroup? = null,
               attachToRoot: Boolean = false
): View = LayoutInflater.from(context).inflate(this, root, attachToRoot)
