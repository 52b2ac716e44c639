/*
 * Drives the app's booking screens under Robolectric against the loopback backend set up by
 * AppTestBase. Each test seeds or changes SERVER.state() before the screen that reads it opens,
 * then taps views. It follows the intents each screen starts into the next screen with openNext or
 * nextStarted, and checks texts, dialogs, toasts and the server's state afterwards. Payment is
 * checked by catching the intent started for a result and feeding answers back with receiveResult.
 * The private helpers at the end stand in for the user's gestures: picking a calendar day by
 * swiping months, flinging lists, reading row names through an adapter, and building camera frames
 * that carry a QR code.
 */
package com.zalrevan.sisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pingplusplus.android.PaymentActivity;
import com.zalrevan.sisa.ui.AddCouponActivity;
import com.zalrevan.sisa.ui.ChooseDateActivity;
import com.zalrevan.sisa.ui.ChoosePartnerDetailActivity;
import com.zalrevan.sisa.ui.ConfirmOrderActivity;
import com.zalrevan.sisa.ui.ConsultationActivity;
import com.zalrevan.sisa.ui.MyCouponActivity;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.ui.OrderDetailActivity;
import com.zalrevan.sisa.ui.PayFailedBookActivity;
import com.zalrevan.sisa.ui.PaySuccessBookActivity;
import com.zalrevan.sisa.ui.PictureLookActivity;
import com.zalrevan.sisa.ui.ScanQRcodeActivity;
import com.zalrevan.sisa.widget.MyCalendarView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import server.State;

/** Pick a date, consult guides, a guide's profile, book and pay, coupons. */
public class BookingTest extends AppTestBase {

	// ---- pick a date ----

	@Test
	public void pickDateOnCalendar() {
		// The main screen's query button starts the date screen; openNext waits for that intent
		// and builds the activity from it.
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.mquery).performClick();
		ChooseDateActivity screen = openNext(main, ChooseDateActivity.class);
		TextView china = screen.findViewById(R.id.tv_china_activity_choose_date);
		// The place names and the photo arrive after creation, so the test polls for the server's
		// area instead of reading the view at once.
		idleUntil(() -> "冲绳".equals(china.getText().toString()));
		assertEquals("Okinawa", text(screen, R.id.tv_english_activity_choose_date));
		ImageView photo = screen.findViewById(R.id.picture_activity_choose_date);
		idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);

		// nothing picked: today is refused with the screen's dialog
		screen.findViewById(R.id.bn_activity_choose_date).performClick();
		// dialog() polls until an AlertDialog with exactly this message is showing, so any other
		// message would time out after 15 s.
		dialog("您只能选择明天之后的日期（不包括明天）！");
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Three days ahead clears the rule that refuses today and tomorrow; pick swipes to the
		// next month first when the day falls there.
		LocalDate day = LocalDate.now().plusDays(3);
		pick(screen, day);
		screen.findViewById(R.id.bn_activity_choose_date).performClick();
		// The day travels as LocalDate.toString, e.g. 2030-01-04, under the extra key "data".
		Intent next = nextStarted(screen, ConsultationActivity.class);
		assertEquals("冲绳", next.getStringExtra("place"));
		assertEquals(day.toString(), next.getStringExtra("data"));
	}

	// ---- consultation ----

	@Test
	public void consultGuidesAndAgencies() {
		// consultation() goes through the calendar as a user would, so the list is loaded for this
		// place and day.
		ConsultationActivity screen = consultation(LocalDate.now().plusDays(5));
		ListView list = screen.findViewById(R.id.lv_activity_choose_partner);
		// awaitNames compares the whole list of shown names in order, so this also fixes the
		// server's default order of the four seeded guides.
		awaitNames(list, "李明", "王芳", "陈静", "赵强");

		screen.findViewById(R.id.sex_activity_choose_partner).performClick();
		// choose() taps the item in the bottom menu that the sex button opened; only two guides
		// remain, in their former relative order.
		choose("女");
		awaitNames(list, "王芳", "陈静");
		// a new order keeps the filter
		screen.findViewById(R.id.order_activity_choose_partner).performClick();
		// Sorting by grade reverses the two, so the sort applies on top of the sex filter instead
		// of clearing it.
		choose("按评分排序");
		awaitNames(list, "陈静", "王芳");

		screen.findViewById(R.id.travel_agency).performClick();
		idle(100);
		// The list is looked up again after switching, and its rows now name agencies.
		ListView agencies = screen.findViewById(R.id.lv_activity_choose_partner);
		awaitNames(agencies, "琉球旅行社", "海风旅行社");
	}

	// ---- a guide's profile, the customer-service profile, chat ----

	@Test
	public void guideProfileTalksAndChat() throws Exception {
		// Twelve lines make the newest talk longer than the six-line fold, so the unfold control
		// has to appear.
		StringBuilder longWords = new StringBuilder();
		for (int i = 1; i <= 12; i++)
			longWords.append("第").append(i).append("天：首里城、国际通和海边的行程安排。\n");
		// Talks are changed in server state before the profile opens, because the screen fetches
		// them while it is created.
		SERVER.state().talks.get(0).words = longWords.toString();
		// Clearing the fifth talk's images lets the test check that a row with no pictures hides
		// its picture box.
		SERVER.state().talks.get(4).images.clear();
		// the talks from today back: 0, 1 and 2 days, then a year, then older
		LocalDate today = LocalDate.now();
		// Seven dates: today, one and two days back (shown by name), one year back to the day
		// (shown by day and month), and three older ones; the first page holds six, and the
		// seventh comes with the next page.
		LocalDate[] dates = { today, today.minusDays(1), today.minusDays(2), today.minusYears(1),
				today.minusDays(400), today.minusDays(401), today.minusDays(402) };
		for (int i = 0; i < 7; i++)
			SERVER.state().talks.get(i).date = dates[i].toString();
		ChoosePartnerDetailActivity detail = guideDetail(LocalDate.now().plusDays(5), "李明");
		assertEquals("李明", text(detail, R.id.name_head_choose_partner_detail));
		// The rating count comes from the seeded guide's data on the server.
		assertEquals("10人评分", text(detail, R.id.grade_num_head_choose_partner_detail));
		// Index 2 of getCompoundDrawables is the right-hand drawable; bounds that are not empty
		// mean the sex icon was given a size and so gets drawn.
		Drawable sex = ((TextView) detail.findViewById(R.id.name_head_choose_partner_detail)).getCompoundDrawables()[2];
		assertNotNull(sex);
		assertFalse(sex.getBounds().isEmpty());

		// the newest talk is long: it shows 6 lines and unfolds on "展开"
		ListView talks = detail.findViewById(R.id.lv_activity_choose_partner_detail);
		// The list carries a header, so the talk rows sit behind a HeaderViewListAdapter and talk
		// i is list position i + 1.
		Adapter talkAdapter = ((HeaderViewListAdapter) talks.getAdapter()).getWrappedAdapter();
		// Six talks are the first page; waiting for them ensures the rows exist before they are
		// read.
		idleUntil(() -> talkAdapter.getCount() == 6);
		idle(100);
		// Position 1 is the first talk, because position 0 is the header; subtracting the first
		// visible position turns a list position into a child index.
		View first = talks.getChildAt(1 - talks.getFirstVisiblePosition());
		TextView words = first.findViewById(R.id.tv_content_item_talk_1);
		TextView unfold = first.findViewById(R.id.tv_unfold_item_talk_1);
		assertEquals(View.VISIBLE, unfold.getVisibility());
		// Folded text is capped at 6 lines; unfolding raises the cap to 30 and swaps the label.
		assertEquals(6, words.getMaxLines());
		unfold.performClick();
		assertEquals("收起", unfold.getText().toString());
		assertEquals(30, words.getMaxLines());
		// drawn again, it stays unfolded and says so; the rows' fold checks do not pile up
		int checks = layoutListeners(talks);
		((BaseAdapter) talkAdapter).notifyDataSetChanged();
		// Idling lets the list lay out again and rebind its rows after notifyDataSetChanged.
		idle(100);
		// Each bound row adds a global-layout listener to decide whether to fold, so an equal
		// count after a rebind shows that the old listeners were removed.
		assertEquals(checks, layoutListeners(talks));
		// The unfolded state outlives the rebind, so it is kept per talk and not in the recycled
		// row view.
		assertEquals("收起", ((TextView) talks.getChildAt(1 - talks.getFirstVisiblePosition())
				.findViewById(R.id.tv_unfold_item_talk_1)).getText().toString());
		// a talk with no pictures shows no picture boxes
		assertEquals(View.GONE, talkAdapter.getView(4, null, talks).findViewById(R.id.imv_item_talk_1).getVisibility());

		// dates: the last three days by name, a year ago the same day by its date
		String[] labels = { "今天", "昨天", "前天" };
		// Rows 0 to 3 use views with their own id suffixes, so the day and month ids are paired
		// per row index.
		int[][] ids = { { R.id.tv_day_item_talk_1, R.id.tv_month_item_talk_1 }, { R.id.tv_day_item_talk_2, R.id.tv_month_item_talk_2 },
				{ R.id.tv_day_item_talk_3, R.id.tv_month_item_talk_3 }, { R.id.tv_day_item_talk_4, R.id.tv_month_item_talk_4 } };
		for (int i = 0; i < 4; i++) {
			View row = talkAdapter.getView(i, null, talks);
			String day = ((TextView) row.findViewById(ids[i][0])).getText().toString();
			String month = ((TextView) row.findViewById(ids[i][1])).getText().toString();
			// For the first three rows the day view holds a name and the month view is empty; for
			// the year-old talk the day is zero-padded, so the 5th shows as 05 and March as 03
			// plus the month sign.
			assertEquals(i < 3 ? labels[i] : String.format("%02d", dates[i].getDayOfMonth()), day);
			assertEquals(i < 3 ? "" : String.format("%02d月", dates[i].getMonthValue()), month);
		}

		// the third talk's third picture opens the pictures full screen at that picture
		talkAdapter.getView(2, null, talks).findViewById(R.id.imv3_item_talk_3).performClick();
		// Tapping the third picture of row 2 starts the viewer with every picture uri of that talk
		// and the tapped index.
		PictureLookActivity look = openNext(detail, PictureLookActivity.class);
		ViewPager pager = look.findViewById(R.id.vp_activity_picture_look);
		assertEquals(3, pager.getAdapter().getCount());
		// The current item is zero-based, so 2 is the third picture.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(look.getIntent().getStringArrayListExtra("uris").get(2).endsWith("talk_2.png"));

		// flung to the end twice before the page comes: it is asked for once
		ShadowToast.reset();
		// Both flings run while this thread holds the state object's monitor; server code that
		// synchronizes on that object waits until both flings are done.
		synchronized (SERVER.state()) {
			fling(talks);
			fling(talks);
		}
		// Seven rows mean that the one remaining talk arrived as the next page.
		idleUntil(() -> talkAdapter.getCount() == 7);
		idle(1500);
		// Exactly one toast shows that only one page load finished, even though the list was flung
		// twice.
		assertEquals(1, ShadowToast.shownToastCount());
		toast("加载完成");
		assertEquals(1, talks.getFooterViewsCount());

		// chatting needs a log-in, then the guide becomes my contact
		detail.findViewById(R.id.consultation).performClick();
		// Tapping consult with no user asks to log in; the test then logs in through HttpUtil
		// instead of answering the dialog.
		dialog("您还未登录，现在去登录?");
		login("13800138000", "sisa123");
		// without network the guide is not added; the next consultation adds it
		network(false);
		// Offline the chat still opens, and nextStarted consumes that intent so that the next
		// start can be checked on its own.
		detail.findViewById(R.id.consultation).performClick();
		nextStarted(detail, ChatActivity.class);
		network(true);
		detail.findViewById(R.id.consultation).performClick();
		// The chat id is built from the guide's id; the server records the contact asynchronously,
		// hence the wait that follows.
		Intent chat = nextStarted(detail, ChatActivity.class);
		assertEquals("guide_1", chat.getStringExtra("userId"));
		assertEquals("李明", chat.getStringExtra("nickname"));
		idleUntil(() -> SERVER.state().user(1).contacts.contains(1));
	}

	@Test
	public void customerServiceProfile() {
		// The club button opens the profile screen for the customer-service account instead of a
		// guide's.
		login("13800138000", "sisa123");
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.club).performClick();
		ChoosePartnerDetailActivity service = openNext(main, ChoosePartnerDetailActivity.class);
		TextView name = service.findViewById(R.id.name_head_choose_partner_detail);
		// The name is filled in from the server after creation, so the test polls for it.
		idleUntil(() -> "客服小美".equals(name.getText().toString()));
		assertEquals("20人评分", text(service, R.id.grade_num_head_choose_partner_detail));
		assertEquals(SERVER.state().customer_service.introduction, text(service, R.id.introduce_head_choose_partner_detail));
		// As on a guide's profile, the sex icon has bounds that are not empty.
		assertFalse(name.getCompoundDrawables()[2].getBounds().isEmpty());
		service.findViewById(R.id.consultation).performClick();
		Intent chat = nextStarted(service, ChatActivity.class);
		// The chat goes to the customer-service account's id, not to a guide_ id.
		assertEquals("123456", chat.getStringExtra("userId"));
		assertEquals("客服小美", chat.getStringExtra("nickname"));
	}

	// ---- book and pay ----

	@Test
	public void bookGuideAndPay() throws Exception {
		// The user logs in first, because the order needs the user and the coupon that user owns.
		login("13800138000", "sisa123");
		LocalDate day = LocalDate.now().plusDays(5);
		ChoosePartnerDetailActivity detail = guideDetail(day, "李明");
		detail.findViewById(R.id.appointment).performClick();
		ConfirmOrderActivity confirm = openNext(detail, ConfirmOrderActivity.class);
		TextView income = confirm.findViewById(R.id.tv_income_finish);
		// The price is shown once the order data arrive; empty text means they have not arrived
		// yet.
		idleUntil(() -> income.getText().length() > 0);
		// 200.00 less my coupon of 20.00, in cents with two digits
		assertEquals("RMB 180.00", income.getText().toString());
		// The coupon line names the coupon that the seeded user owns, which is applied without any
		// tap.
		assertEquals("已使用老朋友立减20元", text(confirm, R.id.tv_coupon_activity_confirm_order));
		// chineseDate writes the date without zero padding, e.g. 2030-01-04 becomes 2030年1月4日.
		assertEquals(chineseDate(day), text(confirm, R.id.tv_service_time_finish));
		assertEquals("冲绳", text(confirm, R.id.place_activity_confirm_order));
		assertEquals("李明", text(confirm, R.id.tv_nick_calendar_finish));

		// the payment stand-in answers unpaid: the retry screen
		confirm.findViewById(R.id.alipay_activity_confirm_order).performClick();
		// payStarted waits for the start with request code 1 and returns its intent, whose CHARGE
		// extra holds the charge as JSON.
		Intent pay = payStarted(confirm);
		JSONObject charge = new JSONObject(pay.getStringExtra(CHARGE));
		// The amount is in cents: 180.00 becomes 18000.
		assertEquals(18000, charge.getInt("amount"));
		assertEquals("alipay", charge.getString("channel"));
		// The schedule id in the charge's metadata is the server's order id; it is used below to
		// confirm the payment and to read the order.
		int scheduleId = charge.getJSONObject("metadata").getInt("schedule_id");
		// The payment library's activity is built on the intent; it finishes during creation, and
		// its result, a failure here, is passed back unchanged.
		answerFromPaymentStandIn(confirm, pay);
		PayFailedBookActivity failed = openNext(confirm, PayFailedBookActivity.class);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// The failure screen restates the order on two lines: the date, then the place and the
		// guide.
		assertEquals("您的订单\n" + chineseDate(day) + "前往冲绳，导购李明",
				text(failed, R.id.tv_guide_info_activity_pay_failed_book));

		// without network the order is not sent and both buttons stay usable
		network(false);
		failed.findViewById(R.id.alipay_activity_pay_failed_book).performClick();
		// The button has to become enabled again after the offline attempt; polling avoids racing
		// the screen's network check.
		idleUntil(() -> failed.findViewById(R.id.alipay_activity_pay_failed_book).isEnabled());
		assertTrue(failed.findViewById(R.id.wechat_activity_pay_failed_book).isEnabled());
		network(true);
		// retry with WeChat; the payment host confirms it, then the screen hears "success"
		failed.findViewById(R.id.wechat_activity_pay_failed_book).performClick();
		// The retry reuses the same order: the new charge keeps the schedule id and changes only
		// the channel.
		Intent again = payStarted(failed);
		JSONObject charge2 = new JSONObject(again.getStringExtra(CHARGE));
		assertEquals(scheduleId, charge2.getJSONObject("metadata").getInt("schedule_id"));
		assertEquals("wx", charge2.getString("channel"));
		// confirmPayment marks the charge and the order paid in server state and returns false if
		// no unpaid charge was open.
		assertTrue(confirmPayment(scheduleId));
		shadowOf(failed).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		PaySuccessBookActivity paid = openNext(failed, PaySuccessBookActivity.class);
		// The failure screen finishes once it has started the success screen.
		assertTrue(failed.isFinishing());
		assertEquals("李明", text(paid, R.id.name_activity_pay_csuccess_book));
		State.Order order = SERVER.state().order(scheduleId);
		assertTrue(order.reservation_paid);
		assertEquals(day.toString(), order.date);
		// The order carried the coupon's code, so confirming the reservation marked the coupon as
		// used by this order.
		assertEquals(scheduleId, SERVER.state().coupon("WANG8888").used_by);

		// opened without the guide, the loaded order names the guide whose chat the avatar opens
		PaySuccessBookActivity bare = Robolectric.buildActivity(PaySuccessBookActivity.class,
				new Intent().putExtra("schedule_id", scheduleId)).setup().get();
		// Clearing the log drops whatever creating the screen started, so the next nextStarted
		// sees only the tap's intent.
		shadowOf(bare).clearNextStartedActivities();
		bare.findViewById(R.id.order_detail_activity_pay_success_book).performClick();
		nextStarted(bare, OrderDetailActivity.class);
		bare.findViewById(R.id.avatar_activity_pay_success_book).performClick();
		Intent chat = nextStarted(bare, ChatActivity.class);
		assertEquals("李明", chat.getStringExtra("nickname"));
		// Given only the schedule id, the screen loaded the order from the server; guide id 1 in
		// the chat intent comes from that order.
		assertEquals(1, chat.getIntExtra("guide_id", 0));
	}

	// ---- coupons ----

	@Test
	public void addCouponsByCodeAndListThem() {
		login("13800138000", "sisa123");
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.disacount_slide_menu).performClick();
		AddCouponActivity add = openNext(main, AddCouponActivity.class);

		// This code is refused with a toast instead of a dialog, so the test reads the latest
		// toast at once.
		submitCode(add, "SISA-20");
		assertEquals("这不是Sisa优惠码，请重新输入", ShadowToast.getTextOfLatestToast());
		// Each pair is a code and the dialog its refusal brings: taken by another user, already
		// owned, expired.
		String[][] refused = { { "TAKEN001", "该优惠卷已被他人领取" }, { "WANG8888", "您不能重复领取该优惠卷" },
				{ "OLD2025", "该优惠券已过期" } };
		for (String[] r : refused) {
			submitCode(add, r[0]);
			// press taps the positive button and idles, closing the dialog before the next code is
			// sent.
			press(dialog(r[1]), DialogInterface.BUTTON_POSITIVE);
		}
		// A fresh coupon that has not expired; the button of its success dialog opens the coupon
		// list.
		submitCode(add, "SISA2099");
		press(dialog("您成功领取了一张优惠券"), DialogInterface.BUTTON_POSITIVE);
		MyCouponActivity mine = openNext(add, MyCouponActivity.class);
		ListView list = mine.findViewById(R.id.lv_coupon_activity_my_coupon);
		// Until the coupons arrive, the list may have no adapter or a header wrapper around
		// nothing, so both are checked before counting.
		idleUntil(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null);
		idleUntil(() -> list.getAdapter().getCount() == 3);
		List<String> shown = new ArrayList<>();
		// Only the first two rows are read as coupon rows, out of the three counted.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(((TextView) row.findViewById(R.id.coupon_name_item_my_coupon)).getText() + " "
					+ ((TextView) row.findViewById(R.id.date_item_my_coupon)).getText());
		}
		// Each entry is the coupon's name and its expiry date, in the list's order.
		assertEquals(Arrays.asList("新用户立减50元 2099-12-31", "老朋友立减20元 2099-12-31"), shown);
		// The server now records user 1 as the owner of the claimed coupon.
		assertEquals(1, SERVER.state().coupon("SISA2099").owner);
	}

	@Test
	public void addCouponByScanningQrCode() throws Exception {
		// The coupon is added to server state before the log-in so that a scan can claim it; the
		// discount of 1000 is in cents, i.e. 10.00.
		State.Coupon coupon = new State.Coupon();
		coupon.code = "SCAN2099";
		coupon.name = "扫码立减10元";
		coupon.expiration_date = "2099-12-31";
		coupon.discount = 1000;
		SERVER.state().coupons.add(coupon);
		login("13800138000", "sisa123");
		AddCouponActivity add = Robolectric.buildActivity(AddCouponActivity.class).setup().get();
		add.findViewById(R.id.btn_scan_activity_add_coupon).performClick();
		ScanQRcodeActivity scan = openNext(add, ScanQRcodeActivity.class);
		// Robolectric's SurfaceView has a fake holder; calling surfaceCreated on a copy of its
		// callbacks starts the camera as a real surface would, and the copy keeps the loop safe if
		// a callback changes the list.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) scan.findViewById(R.id.sv_preview_activity_scan_qrcode)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// The camera is a private field read by reflection, because frames are fed through its
		// shadow.
		Field field = ScanQRcodeActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		ShadowCamera preview = Shadow.extract(camera);
		assertTrue(preview.isPreviewing());
		// Frames are built at the preview size the activity set, so their length matches what the
		// decoder reads.
		Camera.Size size = camera.getParameters().getPreviewSize();

		// a frame without a code, then a code that is no coupon: each time the next frame is read
		preview.invokePreviewCallback(frame(null, size));
		idle(200);
		// A readable code that is not a coupon code is refused with a toast and never reaches the
		// server.
		preview.invokePreviewCallback(frame("https://example.com/menu", size));
		toast("这不是Sisa优惠码，请重新输入");
		// Just over two seconds of looper time pass before the next frame is fed after the
		// refusal.
		idle(2100);
		// an expired coupon: the server refuses, the dialog's button resumes scanning
		preview.invokePreviewCallback(frame("OLD2025", size));
		press(dialog("该优惠券已过期"), DialogInterface.BUTTON_POSITIVE);
		preview.invokePreviewCallback(frame("SCAN2099", size));
		press(dialog("您成功领取了一张优惠券"), DialogInterface.BUTTON_POSITIVE);
		// After the claim, the scanning screen finishes and starts the coupon list.
		assertTrue(scan.isFinishing());
		MyCouponActivity mine = openNext(scan, MyCouponActivity.class);
		ListView list = mine.findViewById(R.id.lv_coupon_activity_my_coupon);
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals(1, SERVER.state().coupon("SCAN2099").owner);
	}

	// ---- the rules these tests rest on ----

	@Test
	public void dateRuleAndMonthSwipes() {
		// The date screen is built directly; its place text appearing shows that loading has
		// finished.
		ChooseDateActivity screen = Robolectric.buildActivity(ChooseDateActivity.class).setup().get();
		TextView china = screen.findViewById(R.id.tv_china_activity_choose_date);
		idleUntil(() -> china.getText().length() > 0);
		View go = screen.findViewById(R.id.bn_activity_choose_date);
		LocalDate today = LocalDate.now();

		// Tomorrow is refused like today, so the earliest day that passes is two days ahead.
		pick(screen, today.plusDays(1));
		go.performClick();
		dialog("您只能选择明天之后的日期（不包括明天）！");
		// The refusal is closed before the next pick so that it does not cover the calendar.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pick(screen, today.plusDays(2));
		go.performClick();
		assertEquals(today.plusDays(2).toString(), nextStarted(screen, ConsultationActivity.class).getStringExtra("data"));

		// swiping up 13 months crosses a year's end; swiping down 14 goes back before this month
		MyCalendarView calendar = screen.findViewById(R.id.my_calendar_activity_choose_date);
		// Thirteen swipes go forward from the shown month; starting from November, they end in
		// December of the next year.
		for (int i = 0; i < 13; i++)
			swipe(calendar, true);
		// Day 15 exists in every month and sits in the middle of its own month's grid.
		LocalDate later = today.plusMonths(13).withDayOfMonth(15);
		// The calendar already shows that month, so pick swipes no further.
		pick(screen, later);
		go.performClick();
		assertEquals(later.toString(), nextStarted(screen, ConsultationActivity.class).getStringExtra("data"));
		// Fourteen swipes back from thirteen months ahead land on the month before today's, so
		// every day there is in the past.
		for (int i = 0; i < 14; i++)
			swipe(calendar, false);
		pick(screen, today.minusMonths(1).withDayOfMonth(15));
		go.performClick();
		dialog("您只能选择明天之后的日期（不包括明天）！");
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void guideListSortMajorAndPaging() {
		List<String> all = new ArrayList<>(Arrays.asList("李明", "王芳", "陈静", "赵强"));
		for (int i = 1; i <= 12; i++) {
			State.Guide g = new State.Guide();
			g.id = 100 + i;
			g.identity = 1;
			g.name = String.format("导游%02d", i);
			// Sex alternates: odd i gives 2 and even i gives 1; active_grade is 1 only for odd i.
			g.sex = 1 + i % 2;
			g.area = "冲绳";
			g.active_grade = i % 2;
			g.reservation = 10000;
			SERVER.state().guides.add(g);
			all.add(g.name);
		}
		ConsultationActivity screen = consultation(LocalDate.now().plusDays(5));
		ListView list = screen.findViewById(R.id.lv_activity_choose_partner);
		// The first page shows ten guides: the four seeded ones, then the first six added, in the
		// order they were added.
		awaitNames(list, all.subList(0, 10).toArray(new String[0]));

		// at the end of the list the next page is appended; its loading row cannot be tapped
		fling(list);
		// While the page loads, the last item is the loading row, which the adapter reports as not
		// enabled.
		assertFalse(list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));
		awaitNames(list, all.toArray(new String[0]));
		// once the loading row is gone
		idleUntil(() -> list.getFooterViewsCount() == 0);
		fling(list);
		// With no pages left, a fling at the end shows the toast and leaves the list as it was.
		toast("没有更多");
		awaitNames(list, all.toArray(new String[0]));

		// by grade: 5, 4 and 3 stars first, the unrated after them
		screen.findViewById(R.id.order_activity_choose_partner).performClick();
		choose("按评分排序");
		// By grade, the four seeded guides come first in grade order, then the unrated added
		// guides in the order they were added; the first page again stops at ten.
		awaitNames(list, "赵强", "李明", "陈静", "王芳", "导游01", "导游02", "导游03", "导游04", "导游05", "导游06");
		// the new order has its own next page
		fling(list);
		// Flinging again fetches this order's second page, until all sixteen guides show.
		idleUntil(() -> names(list).size() == all.size());

		// "专业" hides the guides who are not verified
		screen.findViewById(R.id.zhuanye_activity_choose_partner_white).performClick();
		ListView major = screen.findViewById(R.id.lv_activity_choose_partner);
		// The added guides that remain are the odd-numbered ones, the ones with active_grade 1.
		awaitNames(major, "李明", "王芳", "导游01", "导游03", "导游05");
		// back from the agencies, the button still shows the filter on
		screen.findViewById(R.id.travel_agency).performClick();
		// Going to agencies and back rebuilds the companion view, and the lit form of the button
		// has to be visible again.
		screen.findViewById(R.id.travel_companion).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.zhuanye_activity_choose_partner_light).getVisibility());
	}

	@Test
	public void paymentAnswersAndGuideTaken() throws Exception {
		login("13800138000", "sisa123");
		// Reservation 12305 cents less the 20.00 coupon gives 103.05.
		SERVER.state().guide(1).reservation = 12305;
		LocalDate day = LocalDate.now().plusDays(6);
		ChoosePartnerDetailActivity detail = guideDetail(day, "李明");
		detail.findViewById(R.id.appointment).performClick();
		ConfirmOrderActivity confirm = openNext(detail, ConfirmOrderActivity.class);
		TextView income = confirm.findViewById(R.id.tv_income_finish);
		idleUntil(() -> income.getText().length() > 0);
		assertEquals("RMB 103.05", income.getText().toString());

		// cancelled, or no payment plugin: the screen stays and can pay again
		View alipay = confirm.findViewById(R.id.alipay_activity_confirm_order);
		alipay.performClick();
		Intent pay = payStarted(confirm);
		// A cancel answer shows a toast and leaves the screen open for another try.
		shadowOf(confirm).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
		assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
		confirm.findViewById(R.id.wechat_activity_confirm_order).performClick();
		pay = payStarted(confirm);
		shadowOf(confirm).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "invalid"));
		assertEquals("未安装支付插件！", ShadowToast.getTextOfLatestToast());
		// started() empties the log of plain starts; only the payment entry screen may have been
		// started by these answers.
		for (String name : started(confirm))
			assertTrue(name, name.endsWith("WXPayEntryActivity"));
		// The payment buttons are enabled again after each failed attempt.
		assertTrue(alipay.isEnabled());

		// meanwhile another traveller has booked and paid for this guide on that day
		State.Order other = new State.Order();
		// A paid order by user 2 for the same guide and day takes the slot; it is added after the
		// confirm screen has loaded, so only the next payment tap finds it.
		other.id = 2001;
		other.user_id = 2;
		other.guide_id = 1;
		other.date = day.toString();
		other.area = "冲绳";
		other.reservation_paid = true;
		SERVER.state().orders.add(other);
		alipay.performClick();
		press(dialog("该档期已被预定"), DialogInterface.BUTTON_POSITIVE);
		// No progress dialog is left showing behind the refusal.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		// Closing the refusal finishes the confirm screen and starts the main screen.
		assertTrue(confirm.isFinishing());
		nextStarted(confirm, MyMainActivity.class);
		// opening the booking again says so at once
		detail.findViewById(R.id.appointment).performClick();
		// A confirm screen opened afresh finds the slot taken while loading and shows the refusal
		// at once.
		ConfirmOrderActivity again = openNext(detail, ConfirmOrderActivity.class);
		press(dialog("该档期已被预定"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
	}

	// ---- helpers ----

	/** opens the consultation screen as the calendar does, for that day */
	private static ConsultationActivity consultation(LocalDate day) {
		ChooseDateActivity screen = Robolectric.buildActivity(ChooseDateActivity.class).setup().get();
		TextView china = screen.findViewById(R.id.tv_china_activity_choose_date);
		// Waiting for the place text ensures the calendar is filled before a day is picked.
		idleUntil(() -> china.getText().length() > 0);
		pick(screen, day);
		screen.findViewById(R.id.bn_activity_choose_date).performClick();
		ConsultationActivity c = openNext(screen, ConsultationActivity.class);
		idle(50);
		return c;
	}

	/** taps the guide on the consultation list and opens the profile */
	private static ChoosePartnerDetailActivity guideDetail(LocalDate day, String name) {
		ConsultationActivity screen = consultation(day);
		ListView list = screen.findViewById(R.id.lv_activity_choose_partner);
		idleUntil(() -> names(list).contains(name));
		// The index in names() is used as the adapter position, which holds while no earlier row
		// is skipped.
		int i = names(list).indexOf(name);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		ChoosePartnerDetailActivity d = openNext(screen, ChoosePartnerDetailActivity.class);
		idle(50);
		return d;
	}

	/** the names on the rows that show, as the list's adapter draws them */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Rows are built fresh through getView with no recycled view, so rows that are off
			// screen are read as well.
			View row = a.getView(i, null, list);
			TextView name = row.findViewById(R.id.name_item_choose_partner);
			// Rows without a name view, such as the loading row, and rows whose item_backgroud is
			// not visible are left out.
			if (name != null && row.findViewById(R.id.item_backgroud).getVisibility() == View.VISIBLE)
				names.add(name.getText().toString().trim());
		}
		return names;
	}

	private static void awaitNames(ListView list, String... expected) {
		List<String> want = Arrays.asList(expected);
		long deadline = System.currentTimeMillis() + 15000;
		// Polls every 20 ms for up to 15 s, then asserts once so a mismatch reports both lists.
		while (!names(list).equals(want) && System.currentTimeMillis() < deadline)
			idle(20);
		assertEquals(want, names(list));
	}

	/** how many global-layout listeners the view's window holds */
	private static int layoutListeners(View v) throws Exception {
		// The listeners live in a private field of ViewTreeObserver; their holder's size method is
		// called by reflection.
		Field f = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
		f.setAccessible(true);
		Object all = f.get(v.getViewTreeObserver());
		Method size = all.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (Integer) size.invoke(all);
	}

	/** the user flings the list to its end and lets it settle */
	private static void fling(ListView list) {
		idle(50);
		// Selecting the last row puts the list at its end before the fling, as a user scrolling
		// there would.
		list.setSelection(list.getCount() - 1);
		idle(50);
		list.fling(20000);
		idle(300);
	}

	/**
	 * The extra key under which the charge JSON travels in the payment intent.
	 */
	private static final String CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

	/** the payment screen the activity started for its result */
	private static Intent payStarted(Activity from) {
		// the log of started screens is shared: skip those opened without asking for a result
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Each getNextStartedActivityForResult call consumes one entry, so entries with other
		// request codes are skipped until code 1 comes.
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null && next[0].requestCode == 1);
		// Both payment channels go through the app's WXPayEntryActivity.
		assertEquals("com.zalrevan.sisa.wxapi.WXPayEntryActivity", next[0].intent.getComponent().getClassName());
		return next[0].intent;
	}

	/** runs the payment stand-in on the intent and hands its answer back */
	private static void answerFromPaymentStandIn(Activity from, Intent pay) {
		PaymentActivity host = Robolectric.buildActivity(PaymentActivity.class, pay).create().get();
		assertTrue(host.isFinishing());
		shadowOf(from).receiveResult(pay, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
		idle(50);
	}

	private static String chineseDate(LocalDate day) {
		return day.getYear() + "年" + day.getMonthValue() + "月" + day.getDayOfMonth() + "日";
	}

	private static void submitCode(AddCouponActivity add, String code) {
		((EditText) add.findViewById(R.id.et_coupon_activity_add_coupon)).setText(code);
		add.findViewById(R.id.btn_submit_activity_add_coupon).performClick();
	}

	/** a camera preview frame (NV21) that is white, with the QR code of the text in its middle */
	private static byte[] frame(String text, Camera.Size size) throws Exception {
		// NV21 holds w*h luminance bytes, then w*h/2 interleaved chroma bytes: 640x480 gives
		// 307200 + 153600 = 460800.
		int w = size.width, h = size.height;
		byte[] nv21 = new byte[w * h * 3 / 2];
		// Luminance 255 is white, and chroma 128 is neutral, so the frame carries no colour.
		Arrays.fill(nv21, 0, w * h, (byte) 255);
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		if (text != null) {
			// The code fills three quarters of the shorter side and is centred: for 640x480, side
			// 360, left 140, top 60.
			int side = Math.min(w, h) * 3 / 4, left = (w - side) / 2, top = (h - side) / 2;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++)
				for (int x = 0; x < side; x++)
					if (code.get(x, y))
						nv21[(top + y) * w + left + x] = 0;
		}
		return nv21;
	}

	/** a vertical swipe of 300 px over the calendar */
	private static void swipe(MyCalendarView calendar, boolean up) {
		View grid = calendar.getCurrentView();
		long t = SystemClock.uptimeMillis();
		// Up runs from y 400 to 100 and down from 100 to 400, a travel of 300 px either way.
		float from = up ? 400 : 100, to = up ? 100 : 400;
		// The three events share down time t and come 20 ms apart, ending with the finger lifted.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, to, 0));
		idle(20);
	}

	/** the screens started since the last look, by class name */
	private static List<String> started(Activity from) {
		List<String> names = new ArrayList<>();
		// Each getNextStartedActivity call removes the entry it returns, so the loop empties the
		// log.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			names.add(i.getComponent().getClassName());
		return names;
	}

	/** swipes to the day's month, as a user would, and taps the day */
	private static void pick(ChooseDateActivity screen, LocalDate day) {
		MyCalendarView calendar = screen.findViewById(R.id.my_calendar_activity_choose_date);
		idle(50);
		// Cell 21 is taken as a day of the shown month, since only the first few cells can belong
		// to the month before.
		LocalDate shown = cell((GridView) calendar.getCurrentView(), 21);
		// From a shown 2030-11 to 2031-01: (2031 - 2030) * 12 + 1 - 11 = 2 swipes up; a negative
		// count swipes down.
		int months = (day.getYear() - shown.getYear()) * 12 + day.getMonthValue() - shown.getMonthValue();
		for (int i = 0; i < Math.abs(months); i++)
			swipe(calendar, months > 0);
		GridView grid = (GridView) calendar.getCurrentView();
		// The first cell equal to the day is tapped; when none matches, the test fails naming the
		// day.
		for (int i = 0; i < grid.getCount(); i++)
			if (cell(grid, i).equals(day)) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
				return;
			}
		fail("no cell for " + day);
	}

	private static LocalDate cell(GridView grid, int i) {
		Calendar c = Calendar.getInstance();
		c.setTime((Date) grid.getItemAtPosition(i));
		// Calendar.MONTH counts from 0, so 1 is added to match LocalDate's months.
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}
}
