/*
 * Shows the static activity_server_info layout with a back button; AccountRegisterActivity opens
 * it from tvServerInfo.
 */
package com.aliyun.iot.sw16nb.loginInfo

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.aliyun.iot.sw16nb.BaseActivity
import com.elvitix.hlksw16nb.R

class ServerInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_info)
        // finish returns to the registration screen, with the agreement box already ticked.
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
