/*
 * Fragment that only inflates debug_fragment_layout and returns it, with no state or listeners.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvitix.hlksw16nb.R;

/**
 * 检测
 */
public class DebugTabFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the inflater does not apply the layout's root layout params from
        // container.
        View view = inflater.inflate(R.layout.debug_fragment_layout,null);

        return view;
    }
}
