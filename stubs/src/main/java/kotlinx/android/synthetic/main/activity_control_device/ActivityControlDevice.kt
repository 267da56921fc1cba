// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_control_device
// (the Gradle-only plugin, removed from Kotlin after 1.8): one property per view that
// ControlDeviceActivity uses, each found by the same id.
package kotlinx.android.synthetic.main.activity_control_device

import android.app.Activity
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.TextView
import com.elvitix.hlksw16nb.R

val Activity.tvTitleName: TextView get() = findViewById<TextView>(R.id.tvTitleName)
val Activity.imgRedCircle: ImageView get() = findViewById<ImageView>(R.id.imgRedCircle)
val Activity.viewPager: ViewPager get() = findViewById<ViewPager>(R.id.viewPager)
val Activity.tvCtr: TextView get() = findViewById<TextView>(R.id.tvCtr)
val Activity.tvScene: TextView get() = findViewById<TextView>(R.id.tvScene)
val Activity.imgMore: ImageView get() = findViewById<ImageView>(R.id.imgMore)
val Activity.tvLeft: TextView get() = findViewById<TextView>(R.id.tvLeft)
val Activity.imgTimeSync: ImageView get() = findViewById<ImageView>(R.id.imgTimeSync)
val Activity.tvTimeInfo: TextView get() = findViewById<TextView>(R.id.tvTimeInfo)
