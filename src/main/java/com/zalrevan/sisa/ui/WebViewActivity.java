/*
 * Shows the page named by the "URL" extra in a CusWebView, titled with the optional "titleName"
 * extra. The hardware Back key, the title bar's back button and the Forward key move through the
 * page's history first. Back leaves the activity only when there is no earlier page.
 */
package com.zalrevan.sisa.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.widget.CusWebView;
import com.zalrevan.sisa.widget.TitleBar;

public class WebViewActivity extends BaseActivity {


  private   CusWebView cusWebView;

	@Override
	public int getLayoutId() {
		return R.layout.activity_webview;
	}

	@Override
	public void initViews() {
		TitleBar titlebar= (TitleBar) findViewById(R.id.titlebar_activity_webview);
		String titleName=getIntent().getStringExtra("titleName");
		if (titleName!=null){
			titlebar.setTitleText(titleName);
		}
		titlebar.setLeftImage(R.drawable.icon_back_white);
		titlebar.setLeftText("返回");
		titlebar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cusWebView = (CusWebView) findViewById(R.id.mwv_activity_activity_webview);
		cusWebView.setDefaultOption();
	}

	@Override
	public void setupView(Bundle savedInstanceState) {
		cusWebView.mWebView.loadUrl(getIntent().getStringExtra("URL"));
		cusWebView.mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only to key-down, so each press moves one step. Returning false otherwise
				// lets normal key handling go on.
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					if(keyCode== KeyEvent.KEYCODE_BACK&& cusWebView.mWebView.canGoBack()){
						cusWebView.mWebView.goBack();
						return true;
					}
					else if(keyCode== KeyEvent.KEYCODE_FORWARD&& cusWebView.mWebView.canGoForward()){
						cusWebView.mWebView.goForward();
						return true;
					}
				}
				return false;
			}
		});
	}


	@Override
	public void onBackPressed() {
		// The title bar's left button also comes here, so it steps back through web pages before
		// closing the screen.
		if (cusWebView.mWebView.canGoBack()){
			cusWebView.mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
