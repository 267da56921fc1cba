/*
 * Lists the areas fetched from the IoTSmart SDK and lets the user pick one. onCreate connects the
 * ListView to an adapter that reads countryList, shows the loading dialog, and requests the areas.
 * The success callback refills countryList and refreshes the adapter. A row tap passes the
 * matching Country to selectCountry, which stores it and finishes the screen with the result.
 */
package com.aliyun.iot.sw16nb.loginInfo

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.aliyun.iot.aep.sdk.IoTSmart
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.sw16nb.BaseActivity
import com.elvitix.hlksw16nb.R

/**
 * Area list from the SDK. A pick is saved under SELECT_AREA_INFO_* (the fields of IoTSmart.Country,
 * which DemoApplication.registerByCountry reads back) and returned with result code 777 and the
 * extras "region" (area name) and "regionCode" (phone code). Back returns without a pick.
 */
class SelectCountryListActivity : BaseActivity() {
    /**
     * Backs both the adapter and the row-click lookup, so a ListView position is always an index
     * into this list.
     */
    private val countryList = ArrayList<IoTSmart.Country>()
    /**
     * Assigned in onCreate before the SDK request starts, so the posted callback always finds it
     * initialised.
     */
    private lateinit var countryAdapter: CountryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_list)
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }

        countryAdapter = CountryAdapter()
        val lvCountry = findViewById<ListView>(R.id.lvCountry)
        lvCountry.adapter = countryAdapter
        // Positions match countryList indexes because getCount returns the list's size.
        lvCountry.setOnItemClickListener { _, _, position, _ -> selectCountry(countryList[position]) }

        // Stays up until one of the two callbacks dismisses it.
        loadingDialog.show()
        // The SDK answers on its own thread, so the list is changed on the main thread.
        IoTSmart.getCountryList(object : IoTSmart.ICountryListGetCallBack {
            override fun onSucess(list: List<IoTSmart.Country>?) {
                mHandler.post {
                    loadingDialog.dismiss()
                    // Cleared before the refill so a repeated answer does not duplicate rows; a
                    // null list leaves the screen empty.
                    countryList.clear()
                    if (list != null) {
                        countryList.addAll(list)
                    }
                    countryAdapter.notifyDataSetChanged()
                }
            }

            override fun onFail(s: String?, i: Int, s1: String?) {
                mHandler.post { loadingDialog.dismiss() }
                // The message joins the error code and the second text, e.g. code 5 with "timeout"
                // shows "5:timeout".
                showToast("$i:$s1")
            }
        })
    }

    /**
     * 保存选择的国家地区信息，并返回地区名与区号
     */
    private fun selectCountry(country: IoTSmart.Country) {
        // A null field is stored as "", so all five keys are written on every pick and none keeps
        // a value from an earlier area.
        DemoApplication.getInstance().saveValueBySharedPreferences("SELECT_AREA_INFO_areaName", country.areaName ?: "")
        DemoApplication.getInstance().saveValueBySharedPreferences("SELECT_AREA_INFO_code", country.code ?: "")
        DemoApplication.getInstance().saveValueBySharedPreferences("SELECT_AREA_INFO_domainAbbreviation", country.domainAbbreviation ?: "")
        DemoApplication.getInstance().saveValueBySharedPreferences("SELECT_AREA_INFO_isoCode", country.isoCode ?: "")
        DemoApplication.getInstance().saveValueBySharedPreferences("SELECT_AREA_INFO_pinyin", country.pinyin ?: "")

        val intent = Intent()
        // The extras carry the raw fields, so the caller may receive null for either.
        intent.putExtra("region", country.areaName)
        intent.putExtra("regionCode", country.code)
        // The result is set before finish so the caller receives it.
        setResult(777, intent)
        finish()
    }

    /**
     * One row per area: its name and its phone code.
     */
    private inner class CountryAdapter : BaseAdapter() {
        override fun getCount(): Int = countryList.size

        override fun getItem(position: Int): Any = countryList[position]

        /**
         * The row position serves as the id, since rows have no other key.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row is reused, and both texts are overwritten, so no text from an earlier
            // row remains.
            val view = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.item_select_country, parent, false)
            view.findViewById<TextView>(R.id.tvAreaName).text = countryList[position].areaName
            // The code gets a "+" prefix, e.g. code "44" shows "+44".
            view.findViewById<TextView>(R.id.tvAreaCode).text = "+${countryList[position].code}"
            return view
        }
    }
}
