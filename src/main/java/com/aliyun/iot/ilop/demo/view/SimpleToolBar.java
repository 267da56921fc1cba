/*
 * Reusable title bar that inflates its own layout into itself and forwards taps on the back arrow,
 * title, right text and menu icon to one optional listener. Every constructor ends in initView, so
 * the child views exist before any setter runs. Each setter changes the visibility, text or colour
 * of one child and returns the bar, so calls can be chained.
 */
package com.aliyun.iot.ilop.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

/**
 * Title bar: back arrow on the left, title in the middle, a text button and a menu icon on the
 * right, and a bottom line. The setters return this bar so they can be chained.
 */
public class SimpleToolBar extends RelativeLayout implements View.OnClickListener {

    private ImageView imgBack;
    private TextView tvTitle;
    private TextView tvRight;
    private ImageView imgMenu;
    private View vBottomLine;

    /**
     * Null until setOnToolBarClickListener is called; until then onClick drops every tap.
     */
    private OnToolBarClickListener onToolBarClickListener;

    public SimpleToolBar(Context context) {
        super(context);
        initView(context);
    }

    public SimpleToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SimpleToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // With attachToRoot true the layout's views go directly under this RelativeLayout, which
        // is why the findViewById calls that follow find them.
        LayoutInflater.from(context).inflate(R.layout.simple_tool_bar, this, true);
        imgBack = (ImageView) findViewById(R.id.toolbar_back);
        tvTitle = (TextView) findViewById(R.id.toolbar_title);
        tvRight = (TextView) findViewById(R.id.toolbar_right);
        imgMenu = (ImageView) findViewById(R.id.toolbar_menu);
        vBottomLine = findViewById(R.id.toolbar_bottom_line);

        // All four share this bar as their click listener, and onClick tells them apart by view
        // id. The bottom line gets no listener.
        imgBack.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
    }

    public SimpleToolBar setTitle(String title) {
        tvTitle.setText(title);
        return this;
    }

    public SimpleToolBar setTitleColor(int color) {
        tvTitle.setTextColor(color);
        // The right text always takes the same colour as the title; this method cannot colour them
        // apart.
        tvRight.setTextColor(color);
        return this;
    }

    /**
     * An empty or null text hides the right button.
     */
    public SimpleToolBar setRightTitle(String rightTitle) {
        tvRight.setText(rightTitle);
        // Both null and "" hide the button. A single space is not equal to "", so it keeps the
        // button visible.
        tvRight.setVisibility(rightTitle == null || rightTitle.equals("") ? View.GONE : View.VISIBLE);
        return this;
    }

    public SimpleToolBar setBack(boolean isShowBack) {
        // GONE rather than INVISIBLE, so the hidden icon takes no space in the layout.
        imgBack.setVisibility(isShowBack ? View.VISIBLE : View.GONE);
        return this;
    }

    public SimpleToolBar setMenu(boolean isShowMenu) {
        imgMenu.setVisibility(isShowMenu ? View.VISIBLE : View.GONE);
        return this;
    }

    public SimpleToolBar isShowBottomLine(boolean isShow) {
        vBottomLine.setVisibility(isShow ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Takes a drawable or colour resource id; 0 removes the background.
     */
    public SimpleToolBar setBackGround(int resId) {
        setBackgroundResource(resId);
        return this;
    }

    public SimpleToolBar setOnToolBarClickListener(OnToolBarClickListener listener) {
        this.onToolBarClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (onToolBarClickListener == null) {
            return;
        }
        // A tap on a view whose id is not one of the four cases is ignored.
        switch (view.getId()) {
            case R.id.toolbar_back:
                onToolBarClickListener.onBackClick(view);
                break;
            case R.id.toolbar_title:
                onToolBarClickListener.onTitleClick(view);
                break;
            case R.id.toolbar_menu:
                onToolBarClickListener.onMenuClick(view);
                break;
            case R.id.toolbar_right:
                onToolBarClickListener.onRightClick(view);
                break;
        }
    }

    /**
     * Callbacks for the four tappable parts. Each one receives the view that was tapped, and an
     * implementer must define all four.
     */
    public interface OnToolBarClickListener {
        void onBackClick(View view);

        void onTitleClick(View view);

        void onMenuClick(View view);

        void onRightClick(View view);
    }
}
