// Stand-in for what Kotlin Android Extensions generated from layout activity_main (its compiler
// plugin can't run in this Maven build): each view by its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galleza.intra.R
import com.galleza.intra.ui.views.AdvancedWebView

val Activity.webView: AdvancedWebView get() = findViewById(R.id.webView)

val Activity.splash: LinearLayout get() = findViewById(R.id.splash)

val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
