package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elvitix.hlksw16nb.R;

/**
 * Fragment area above a bottom tab bar. Use it as init(fm).setFragmentTabLayoutAdapter(a).creat():
 * creat builds one tab per adapter position and shows the first fragment. Each fragment is created
 * on its first show and then only hidden and shown again, so it keeps its state.
 */
public class MyFragmentTabLayout extends LinearLayout {

    private LinearLayout llTabBar;
    private FragmentManager fragmentManager;
    private DefaultFragmentTabAdapter adapter;
    private Fragment[] fragments;
    private View[] tabViews;
    private int currentIndex = -1;

    public MyFragmentTabLayout(Context context) {
        super(context);
        initView(context);
    }

    public MyFragmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.my_fragment_tab_layout, this, true);
        llTabBar = (LinearLayout) findViewById(R.id.llFragmentTabBar);
    }

    public MyFragmentTabLayout init(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public MyFragmentTabLayout setFragmentTabLayoutAdapter(DefaultFragmentTabAdapter adapter) {
        this.adapter = adapter;
        adapter.context = getContext();
        return this;
    }

    /**
     * Builds the tab bar and shows tab 0. Fragments that the manager restored after a recreate
     * (found by their tag, the class name) are reused instead of added twice.
     */
    public void creat() {
        int count = adapter.getCount();
        fragments = new Fragment[count];
        tabViews = new View[count];
        llTabBar.removeAllViews();
        for (int i = 0; i < count; i++) {
            fragments[i] = fragmentManager.findFragmentByTag(fragmentTag(i));
            View tab = adapter.createView(i);
            llTabBar.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeIndex(position);
                    adapter.onClick(position);
                }
            });
            tabViews[i] = tab;
        }
        currentIndex = -1;
        changeIndex(0);
    }

    private String fragmentTag(int position) {
        return adapter.getFragmentClass(position).getName();
    }

    /**
     * Shows the fragment of the given tab, hides the others and marks the tab view selected (its
     * children too, so selector icons and colours follow).
     */
    public void changeIndex(int index) {
        if (index < 0 || index >= fragments.length || index == currentIndex) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i != index && fragments[i] != null) {
                transaction.hide(fragments[i]);
            }
        }
        if (fragments[index] == null) {
            fragments[index] = Fragment.instantiate(getContext(), adapter.getFragmentClass(index).getName());
            transaction.add(R.id.flFragmentContent, fragments[index], fragmentTag(index));
        } else {
            transaction.show(fragments[index]);
        }
        transaction.commit();
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
        }
        currentIndex = index;
    }
}
