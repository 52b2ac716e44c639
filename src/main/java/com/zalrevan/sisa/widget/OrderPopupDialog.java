/*
 * A menu dialog anchored to the bottom of the screen: a list of string items and a cancel button,
 * with a fade-in when shown and a fade-out before it closes. addMenuItem adds the items, and the
 * adapter styles each row by its position. A tap reports the row index to MenuListener and closes
 * the dialog. dismiss only starts the fade-out; the real Dialog.dismiss runs from the animation's
 * end callback, and isDismissing guards it so repeated calls start only one animation. Only the
 * one-argument constructor builds the views, adapter, animations and listeners that the other
 * methods use.
 */
package com.zalrevan.sisa.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.config.MyApp;

/**
 * 订单中从底部弹出的菜单dialog
 */
public class OrderPopupDialog extends Dialog{

    private Context mContext;
    private View mRootView;
    private Button btn_cancel;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private MenuListener mMenuListener;
    private Animation mShowAnim, mDismissAnim;

    //是否正在执行消失动画
    private boolean isDismissing;

    public OrderPopupDialog(Context context) {
        super(context, R.style.PopupDialog);
        // 靠近屏幕底部
        getWindow().setGravity(Gravity.BOTTOM);
        this.initView(context);
        this.initAnim(context);
        this.initListener();

        // The adapter reads mContext only when rows are drawn, and that happens after this
        // assignment.
        mContext = context;
    }

    /**
     * This constructor and the next one only pass through to Dialog; they leave the views, adapter
     * and animations unset.
     */
    public OrderPopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public OrderPopupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void initView(Context context) {
        mRootView = View.inflate(context, R.layout.dialog_popup_order, null);
        btn_cancel = (Button) mRootView.findViewById(R.id.btn_cancel_dialog_popup_order);
        mListView = (ListView) mRootView.findViewById(R.id.lv_dialog_popup_order);

        mAdapter = new ArrayAdapter<String>(context,
                R.layout.item_popup_dialog_menu) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                this.setBackground(position, view);
                this.setTextSize(position, view);
                this.setTextColor(position, view);
                return view;
            }

            private void setTextSize(int position, View view) {
                TextView text = (TextView) view;
                // Row 0 gets smaller text (15 sp), 20 extra pixels of line spacing, and padding on
                // the left, top and right. Every other row is 18 sp.
                if (position == 0) {
                    text.setTextSize(15);
                    text.setLineSpacing(20, 1);
                    text.setPadding(20, 20, 20, 0);
                } else {
                    text.setTextSize(18);
                }
            }

            private void setTextColor(int position, View view) {
                TextView text = (TextView) view;
                // Only rows 0 to 2 get a colour here; later rows keep the colour the view already
                // has.
                if (position == 0) {
                    text.setTextColor(mContext.getResources().getColor(R.color.first_color_grey));
                } else if(position == 1) {
                    text.setTextColor(mContext.getResources().getColor(R.color.second_color_green));
                } else if(position == 2) {
                    text.setTextColor(mContext.getResources().getColor(R.color.third_color_red));
                }
            }

            private void setBackground(int position, View view) {
                int count = getCount();
                // Example with three items: row 0 gets the top shape, row 1 the middle and row 2
                // the bottom. A single item gets the single shape.
                if (count == 1) {
                    view.setBackgroundResource(R.drawable.menu_item_single);
                } else if (position == 0) {
                    view.setBackgroundResource(R.drawable.menu_item_top);
                } else if (position == count-1) {
                    view.setBackgroundResource(R.drawable.menu_item_bottom);
                } else {
                    view.setBackgroundResource(R.drawable.menu_item_middle);
                }
            }
        };
        mListView.setAdapter(mAdapter);
        this.setContentView(mRootView);
    }

    private void initAnim(Context context) {
        mShowAnim = AnimationUtils.loadAnimation(context, R.anim.menu_fadein);
        mDismissAnim = AnimationUtils.loadAnimation(context, R.anim.menu_fadeout);
        // This listener is what closes the dialog: dismiss() only starts this animation, and the
        // animation's end calls dismissMe.
        mDismissAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissMe();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initListener() {
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog.cancel calls dismiss, so the fade-out plays here too.
                OrderPopupDialog.this.cancel();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no MenuListener set, a tap neither reports the row nor closes the dialog.
                if (mMenuListener != null) {
                    mMenuListener.onItemSelected(position);
                    OrderPopupDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Returns this so several items can be added in one chain.
     */
    public OrderPopupDialog addMenuItem(String item) {
        mAdapter.add(item);
        return this;
    }

    public void removeallItem() {
        mAdapter.clear();
    }

    public void toggle() {
        if (this.isShowing()) {
            this.dismiss();
        } else {
            this.show();
        }
    }

    @Override
    public void show() {
        mAdapter.notifyDataSetChanged();
        super.show();

        // 设置宽度为屏幕宽度
        Window window = this.getWindow();
        WindowManager.LayoutParams windowparams = window.getAttributes();
        // Applied after super.show. The width is the screen width in pixels, taken from MyApp's
        // display metrics.
        windowparams.width = MyApp.getInstance().getMetrics().widthPixels;
        window.setAttributes(windowparams);
        mRootView.startAnimation(mShowAnim);
    }

    @Override
    public void dismiss() {
        // A second dismiss while the fade-out runs is ignored, so the animation does not restart.
        // toggle also lands here during that time, because isShowing is still true.
        if (!isDismissing) {
            isDismissing = true;
            mRootView.startAnimation(mDismissAnim);
        }
    }

    private void dismissMe() {
        // Calls Dialog's own dismiss, bypassing the override. The flag is cleared afterwards so
        // the dialog can be shown and dismissed again.
        super.dismiss();
        isDismissing = false;
    }

    public MenuListener getMenuListener() {
        return mMenuListener;
    }

    public void setMenuListener(MenuListener menuListener) {
        this.mMenuListener = menuListener;
    }

    public interface MenuListener {
        void onItemSelected(int position);
    }
}
