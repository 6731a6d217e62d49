/*
 * Shows short toasts from either a string resource or plain text, with a variant that shows only
 * in debug builds.
 */
package com.galleza.intra.utils

import android.content.Context
import android.widget.Toast
import com.galleza.intra.BuildConfig

class ToastUtils {
    companion object {
        @JvmStatic fun show (context: Context, message: Int) {
            // Resolves the resource id to text, then hands off to the String overload.
            val msg = context.getString(message)
            show(context, msg)
        }

        @JvmStatic fun show (context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic fun debugToast(context: Context, message: String) {
            // Release builds show nothing.
            if (BuildConfig.DEBUG) show(context, message)
        }
    }
}
