/*
 * Shows a static about screen. BaseActivity inflates the layout returned by getLayoutId, then
 * initViews sets up the title bar with a back button and shows the app version name taken from
 * MyApp.
 */
package com.zalrevan.sisa.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.widget.TitleBar;

public class AboutUsActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_about_us;
	}

	@Override
	public void setupView(Bundle savedInstanceState) {

	}

	@Override
	public void initViews() {
		TitleBar title=(TitleBar)findViewById(R.id.titlebar_activity_about_us);
		title.setLeftText("返回");
		title.setLeftImage(R.drawable.icon_back_white);
		title.setTitleText("关于我们");
		title.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delegates to the normal back handling, which by default finishes this screen.
				onBackPressed();
			}
		});
		TextView versionName=(TextView) findViewById(R.id.version_name_about_us);
		versionName.setText(MyApp.getInstance().getVersionName());
	}

}
