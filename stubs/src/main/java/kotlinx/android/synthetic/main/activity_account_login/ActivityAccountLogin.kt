// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_account_login
// (the Gradle-only plugin, removed from Kotlin after 1.8): one property per view that
// AccountLoginActivity uses, each found by the same id.
package kotlinx.android.synthetic.main.activity_account_login

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvitix.hlksw16nb.R

val Activity.edPhone: EditText get() = findViewById<EditText>(R.id.edPhone)
val Activity.edPwd: EditText get() = findViewById<EditText>(R.id.edPwd)
val Activity.imgWeixin: ImageView get() = findViewById<ImageView>(R.id.imgWeixin)
val Activity.btnLogin: Button get() = findViewById<Button>(R.id.btnLogin)
val Activity.tvServerInfo: TextView get() = findViewById<TextView>(R.id.tvServerInfo)
val Activity.tvRegister: TextView get() = findViewById<TextView>(R.id.tvRegister)
val Activity.imgDelete: ImageView get() = findViewById<ImageView>(R.id.imgDelete)
val Activity.tvForgetPwd: TextView get() = findViewById<TextView>(R.id.tvForgetPwd)
val Activity.cbSureServer: CheckBox get() = findViewById<CheckBox>(R.id.cbSureServer)
val Activity.imgCheckPwd: ImageView get() = findViewById<ImageView>(R.id.imgCheckPwd)
