// Stand-in for the Kotlin Android Extensions synthetic properties of activity_main (a compiler
// plugin that does not exist for this Kotlin under Maven): plain look-ups by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import winter.whatsapp.statussaver.R

/**
 * Not cached here; the plugin caches each view.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.navigation: BottomNavigationView get() = findViewById(R.id.navigation)
