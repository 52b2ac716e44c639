/*
 * A bottom-anchored menu dialog. Items are added with addMenuItem and shown in a ListView whose
 * row backgrounds depend on position, and a tap passes the row position to MenuListener. show
 * stretches the window to screen width and plays the fade-in. dismiss plays the fade-out first and
 * closes the dialog only afterwards, with isDismissing stopping a repeated call from restarting
 * the animation. The cancel button calls cancel, which also goes through the overridden dismiss.
 */
package com.zalrevan.sisa.widget;

import android.app.Dialog;
import android.content.Context;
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

import com.zalrevan.sisa.R;

/**
 * 从底部弹出的菜单dialog
 */
public class PopupDialog extends Dialog {

    private View mRootView;
    private Button btn_cancel;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private MenuListener mMenuListener;
    private Animation mShowAnim, mDismissAnim;

    //是否正在执行消失动画
    private boolean isDismissing;

    public PopupDialog(Context context) {
        super(context, R.style.PopupDialog);
        // 靠近屏幕底部
        getWindow().setGravity(Gravity.BOTTOM);
        this.initView(context);
        this.initAnim(context);
        this.initListener();
    }

    private void initView(Context context) {
        mRootView = View.inflate(context, R.layout.dialog_popup_order, null);
        btn_cancel = (Button) mRootView.findViewById(R.id.btn_cancel_dialog_popup_order);
        mListView = (ListView) mRootView.findViewById(R.id.lv_dialog_popup_order);

        mAdapter = new ArrayAdapter<String>(context, R.layout.item_popup_dialog_menu) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The background is set on every call because recycled row views would otherwise
                // keep the previous row's background.
                View view = super.getView(position, convertView, parent);
                int count = getCount();
                // A single row gets the single background; otherwise the first row gets top, the
                // last gets bottom, and the rest get middle. With three items, positions 0, 1 and
                // 2 get top, middle and bottom.
                if (count == 1) {
                    view.setBackgroundResource(R.drawable.menu_item_single);
                } else if (position == 0) {
                    view.setBackgroundResource(R.drawable.menu_item_top);
                } else if (position == count - 1) {
                    view.setBackgroundResource(R.drawable.menu_item_bottom);
                } else {
                    view.setBackgroundResource(R.drawable.menu_item_middle);
                }
                return view;
            }
        };
        mListView.setAdapter(mAdapter);
        this.setContentView(mRootView);
    }

    private void initAnim(Context context) {
        mShowAnim = AnimationUtils.loadAnimation(context, R.anim.menu_fadein);
        mDismissAnim = AnimationUtils.loadAnimation(context, R.anim.menu_fadeout);
    }

    private void initListener() {
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel ends in the overridden dismiss, so the fade-out plays here as well.
                PopupDialog.this.cancel();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击时才读取监听，show() 之后再 setMenuListener 也有效
                if (mMenuListener != null) {
                    mMenuListener.onItemSelected(position);
                    // The menu closes only when a listener is set; without one, a tap leaves it
                    // open.
                    PopupDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * 返回自身，可以链式添加
     */
    public PopupDialog addMenuItem(String item) {
        // No method here removes items, so repeated calls keep appending to the same menu.
        mAdapter.add(item);
        return this;
    }

    @Override
    public void show() {
        mAdapter.notifyDataSetChanged();
        super.show();

        // 设置宽度为屏幕宽度
        Window window = this.getWindow();
        WindowManager.LayoutParams windowparams = window.getAttributes();
        // Full screen width in pixels, applied after super.show(). The height stays as the layout
        // gives it.
        windowparams.width = getContext().getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(windowparams);
        mRootView.startAnimation(mShowAnim);
    }

    @Override
    public void dismiss() {
        // isShowing skips a dismiss on a hidden dialog, and isDismissing stops a second call
        // during the animation from scheduling another close.
        if (isShowing() && !isDismissing) {
            isDismissing = true;
            // computeDurationHint is the animation's expected length, so the real close is
            // scheduled for when the fade-out should end.
            mRootView.startAnimation(mDismissAnim);
            // 消失动画结束后才真正关闭
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissMe();
                }
            }, mDismissAnim.computeDurationHint());
        }
    }

    private void dismissMe() {
        // super.dismiss bypasses the override. isDismissing is reset so the dialog can be
        // dismissed again after the next show.
        super.dismiss();
        isDismissing = false;
    }

    public void setMenuListener(MenuListener menuListener) {
        this.mMenuListener = menuListener;
    }

    public interface MenuListener {
        void onItemSelected(int position);
    }
}
