/*
 * Shows a rating screen after a service payment and sends the chosen score to the server. The
 * guide id, order id and guide name come from the launching intent's extras, and the name is
 * placed into the prompt text. The rating bar keeps the score at 1 or more, and submit sends it as
 * a whole number along with the stored user id and session id. mHttpUtil is created in setupView
 * rather than initViews, and submitGrade depends on it. Pressing back asks for confirmation before
 * going to the main screen.
 */
package com.zalrevan.sisa.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.ShareDialog;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

public class PaySuccessActivity extends BaseActivity {

	private int schedule_id;
	private int guide_id;
	private String guide_name;
	private HttpUtil mHttpUtil;
	private TextView gradeTip;
    RatingBar ratingBar;
    /**
     * Starts at 5 so that submitting without touching the bar sends 5; the listener keeps it at 1
     * or above.
     */
    private float score;

	@Override
	public int getLayoutId() {
		return R.layout.activity_pay_success;
	}

	@Override
	public void initViews() {
		score = 5.0f;
		// The launching intent must carry extras; getInt returns 0 for a missing key.
		guide_id = getIntent().getExtras().getInt("guide_id");
		schedule_id = getIntent().getExtras().getInt("schedule_id");
		guide_name = getIntent().getExtras().getString("guide_name");
		gradeTip = (TextView) findViewById(R.id.tv_grade_activity_pay_success);
		gradeTip.setText("请对" + guide_name + "本次服务评分");

		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_pay_success);
		title.setTitleText("支付结果");
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_activity_pay_success);
		Button submit = (Button) findViewById(R.id.btn_submit_activity_pay_success);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitGrade();
			}
		});
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// A rating below 1 (e.g. 0) is pushed back to 1, so the server never gets a score
				// under 1. setRating calls this listener again with 1, which takes the else
				// branch.
				if (rating < 1) {
					ratingBar.setRating(1f);
					score = 1f;
				} else {
					score = rating;
				}
			}
		});
	}

	protected void submitGrade() {
		// The cast drops any fraction, e.g. 3.5 is sent as 3.
		int guide_score = (int) score;
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在提交...");
		// Not cancelable, so the user waits for the request; both callbacks dismiss it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		mHttpUtil.ScoreGuide(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), guide_id, schedule_id, guide_score,
				new HttpBase.JsonObjectListener() {

					@Override
					public void OnSuccess(JSONObject json) {
						progressDialog.dismiss();
						ShareDialog mShareDialog = new ShareDialog(context);
						mShareDialog.setCancelable(false);
						mShareDialog.show();
					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						progressDialog.dismiss();
						showToast("提交评分失败");
					}
				});

	}

	@Override
	public void setupView(Bundle bundle) {
		mHttpUtil = new HttpUtil(context);
	}

	@Override
	public void onBackPressed() {
		// Confirm opens MyMainActivity and finishes this screen; cancel only closes the dialog and
		// stays here.
		DialogUtil
				.createConfirmDialog(context, "提醒", "回到主界面？", "确定", "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(context, MyMainActivity.class));
						finish();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

}
