/*
 * Base activity that gives its subclasses shared helpers. onCreate must run first, because it
 * assigns the context, the handler, the hint window and the loading dialog that the other members
 * use. It then makes the status bar transparent. Each touch-down outside the focused EditText
 * hides the soft keyboard.
 */
package com.aliyun.iot.sw16nb

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import com.aliyun.iot.ilop.demo.view.LoadingDialog
import com.aliyun.iot.sw16nb.util.StatusBarUtil
import com.aliyun.iot.sw16nb.view.AreaAddWindowHint
import com.elvitix.hlksw16nb.R

open class BaseActivity : AppCompatActivity() {
    //Context
    lateinit var  mContext: Context
        protected set
    lateinit var  mHandler: Handler
        protected set
    //对话框
    protected lateinit var areaAddWindowHint: AreaAddWindowHint
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        // A Handler made with no looper binds to the thread running onCreate, the main thread, so
        // runnables posted to it run on the UI thread.
        mHandler = Handler()

        areaAddWindowHint = AreaAddWindowHint(mContext, R.style.dialog_style, null)
        loadingDialog = LoadingDialog(mContext, R.style.dialog_style)

        setStatusBar()
    }

    /**
     * 设置状态栏的颜色
     */
    protected open fun setStatusBar() {
        StatusBarUtil.setTransparent(this)
    }


    /**
     * toast
     *
     * @param message
     */
    protected fun showToast(message: String?) {
        // Posting through mHandler lets callers on other threads show a toast, since the runnable
        // runs on the main looper.
        mHandler.post(Runnable { Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show() })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus//获取当前获得焦点的view
            // Only ACTION_DOWN runs the check, so moves and releases in the same gesture don't
            // repeat it; the event always goes on to super.
            hideKeyboard(ev, v, this)//调用方法判断是否需要隐藏键盘
        }
        return super.dispatchTouchEvent(ev)

    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     *
     * @param event
     * @param view
     * @param activity
     */
    fun hideKeyboard(event: MotionEvent, view: View?, activity: Activity) {
        if (view != null && view is EditText) {
            try {
                val location = intArrayOf(0, 0)
                view.getLocationOnScreen(location)
                val left = location[0]
                val top = location[1]
                val right = left + view.getWidth()
                val bootom = top + view.getHeight()
                // Edges count as inside. For example, a field at (100, 400) sized 300x80 keeps the
                // keyboard for rawX 100–400 and rawY 400–480, and hides it for any tap beyond
                // those ranges.
                if (event.rawX < left || event.rawX > right || event.rawY < top || event.rawY > bootom) {
                    val token = view.windowToken
                    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

    }


}
