/*
 * Stand-in for the Ping++ payment screen (com.pingplusplus.android.PaymentActivity). The app
 * starts it as <package>.wxapi.WXPayEntryActivity (an activity-alias in the manifest) with the
 * charge in the extra "com.pingplusplus.android.PaymentActivity.CHARGE". No payment channel is
 * reachable here, so it answers unpaid at once: RESULT_OK with "pay_result" = "fail".
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("pay_result", "fail");
		setResult(RESULT_OK, result);
		finish();
	}
}
