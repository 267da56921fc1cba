package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Tabs of a MyFragmentTabLayout: for each position the fragment class, its label and its icon.
 * The three lists are parallel. Override createView for a custom tab view and onClick to hear
 * taps.
 */
public class DefaultFragmentTabAdapter {

    private List<Class> fragments;
    private List<String> titles;
    private List<Integer> icons;
    /** Set by MyFragmentTabLayout.setFragmentTabLayoutAdapter, for the default tab views. */
    Context context;

    public DefaultFragmentTabAdapter(List<Class> fragments, List<String> titles, List<Integer> icons) {
        this.fragments = fragments;
        this.titles = titles;
        this.icons = icons;
    }

    public int getCount() {
        return fragments.size();
    }

    public Class getFragmentClass(int position) {
        return fragments.get(position);
    }

    /**
     * Default tab: the label with the icon above it.
     */
    public View createView(int position) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setText(titles.get(position));
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icons.get(position), 0, 0);
        return tab;
    }

    /**
     * Called after the layout has switched to the tapped tab.
     */
    public void onClick(int position) {
    }
}
