/*
 * Shows a short toast at a given gravity with no offset; call it on a thread with a Looper, such
 * as the main thread.
 */
package com.jaltato.zhlexing.utils

import android.content.Context
import android.widget.Toast

class ToastUtils {
    companion object {
        /** A short toast placed by gravity. */
        fun show(context: Context, text: String?, gravity: Int) {
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            toast.setGravity(gravity, 0, 0)
            toast.show()
        }
    }
}
