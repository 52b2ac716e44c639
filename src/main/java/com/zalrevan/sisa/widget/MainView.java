/*
 * A compound item view that inflates item_choose_place into itself and exposes setters for its
 * name text, its location text with a leading icon, the background frame, a tap listener and an
 * optional image. Both constructors take the same path: they find the children, then apply the
 * mainview styleable attributes, read by index, through those same setters.
 */
package com.zalrevan.sisa.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevan.sisa.R;

/**
 * 用户选择订购地点的 control
 */
public class MainView extends RelativeLayout {

    private TextView name;

    private TextView location;

    private FrameLayout mBackground;

    private OnClickListener onClickListener;

    private ImageView image;

    public MainView(Context context) {
        // Built in code, it inflates the same children with no attributes set.
        this(context, null);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaching to this makes the inflated views children of this RelativeLayout, so the
        // findViewById calls below can reach them.
        View.inflate(context, R.layout.item_choose_place,this);

        name = (TextView) findViewById(R.id.tv_china_name_item_choose_place);


        location = (TextView) findViewById(R.id.tv_english_name_item_choose_place);

        image = (ImageView) findViewById(R.id.image_item_choose_place);

        mBackground = (FrameLayout) findViewById(R.id.backImageView);

        // When attrs is null, as from the one-argument constructor, every read below falls back to
        // its default value.
        TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.mainview);

        if (attributes != null){

            int res = attributes.getResourceId(1, 0); // 背景资源
            // A resource id of 0, the default when the attribute is absent, clears the frame's
            // background.
            setmBackground(res);

            boolean isSign = attributes.getBoolean(2, false); // 是否显示 image true 显示 image  false 不显示
            setIsImage(isSign);

            String nameText = attributes.getString(0); // 设置 name text
            // A null means the attribute was not set, so the text from the layout is kept.
            if (nameText != null) {
                setName(nameText);
            }

            String locationText = attributes.getString(3); // 设置 location text
            if (locationText != null) {
                setLocation(locationText);
            }

            // Returns the TypedArray to the system; no read may follow this call.
            attributes.recycle();
        }
    }

    public void setName(int res) {
        name.setText(res);
    }

    public void setName(String res) {
        name.setText(res);
    }

    public void setLocation(int res) {
        location.setText(res);
        // Both location setters also put the location icon on the left side of the text.
        location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_locallist,0,0,0);
    }

    public void setLocation(String res) {
        location.setText(res);
        location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_locallist,0,0,0);
    }

    public void setmBackground(int res) {
        mBackground.setBackgroundResource(res);
    }

    public void setOnclik(OnClickListener listener) {
        onClickListener = listener;
        // The listener is set on the background frame, not on this view itself.
        mBackground.setOnClickListener(onClickListener);
    }

    public void setIsImage(boolean isSign){

        if (isSign) {
            image.setVisibility(VISIBLE);
        } else {
            image.setVisibility(GONE);
        }
    }

}
