package com.zalrevan.sisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pingplusplus.android.PaymentActivity;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.ui.MapChatActivity;
import com.zalrevan.sisa.ui.MessageActivity;
import com.zalrevan.sisa.ui.MyIndentActivity;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.ui.OrderDetailActivity;
import com.zalrevan.sisa.ui.OrderDetailFinishActivity;
import com.zalrevan.sisa.ui.PayFailedActivity;
import com.zalrevan.sisa.ui.PaySuccessActivity;
import com.zalrevan.sisa.ui.ServiceFinishActivity;
import com.zalrevan.sisa.ui.ShareLocationActivity;
import com.zalrevan.sisa.ui.SplashActivity;
import com.zalrevan.sisa.ui.StartServiceActivity;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.PasswordUtil;
import com.zalrevan.sisa.widget.ShareDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import server.State;

/**
 * My orders, the guide's request to start, the running service on the map, paying for
 * the finished service, messages and location sharing, pushes and the network state. What the
 * guide's app and the payment host do goes through the backend replacement; pushes arrive as the
 * push host sends them, as broadcasts to PushReciver.
 */
public class OrdersServiceTest extends AppTestBase {

	private static final String PHONE = "13800138000", PASSWORD = "sisa123";
	private static final String MAP_FINISHED = "com.gemo.mintourc.ui.MapActivity.Finished";

	// ---- what a user does ----

	/** Both lists, the tabs, a booked order's detail, cancelling it, pulling the other list. */
	@Test
	public void myOrdersListBothKindsAndABookedOrderCanBeCancelled() {
		order(2001, 3, 10, State.BOOKED);
		order(2002, 4, 60, State.BOOKED);
		MyMainActivity main = startLoggedIn();
		main.findViewById(R.id.my_indent_slide_menu).performClick();
		MyIndentActivity indent = openNext(main, MyIndentActivity.class);
		ListView current = indent.findViewById(R.id.lv_fragment_my_order);
		ListView cancelled = indent.findViewById(R.id.lv_fragment_my_cancel_order);
		idleUntil(() -> current.getCount() == 3 && cancelled.getCount() == 1);
		assertEquals(Arrays.asList("赵强 已预约", "陈静 已预约", "李明 已完成"), orderRows(current));
		assertEquals(Arrays.asList("王芳 已取消"), orderRows(cancelled));
		TextView left = indent.findViewById(R.id.tv_left_header_activity_my_indent);
		TextView right = indent.findViewById(R.id.tv_right_header_activity_my_indent);
		assertTrue(left.isSelected());
		right.performClick();
		assertEquals(1, ((ViewPager) indent.findViewById(R.id.center_activity_my_indent)).getCurrentItem());
		assertTrue(right.isSelected() && !left.isSelected());
		left.performClick();

		// 陈静's order is ten days away: the cancel menu warns that the refund is not full
		tap(current, 1);
		Intent detailIntent = nextStarted(indent, OrderDetailActivity.class);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent).setup().get();
		LocalDate day = LocalDate.now().plusDays(10);
		assertEquals(day.getYear() + "年" + day.getMonthValue() + "月" + day.getDayOfMonth() + "日", text(detail, R.id.tv_time));
		assertEquals("陈静", text(detail, R.id.tv_name_guide));
		assertEquals("冲绳", text(detail, R.id.tv_place));
		detail.findViewById(R.id.tv_cancel_order).performClick();
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_popup_order);
		assertEquals("距离行程开始时间小于30天，此时取消订单将无法获得全额退款", menu.getItemAtPosition(0));
		tap(menu, 2);
		idleUntil(detail::isFinishing);
		assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals(State.CANCELLED, SERVER.state().order(2001).status);
		shadowOf(indent).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(Arrays.asList("赵强 已预约", "李明 已完成"), orderRows(current));

		// the cancelled list, pulled down, brings it in
		pull(indent.findViewById(R.id.srl_fragment_my_cancel_order));
		idleUntil(() -> cancelled.getCount() == 2);
		assertEquals(Arrays.asList("陈静 已取消", "王芳 已取消"), orderRows(cancelled));
		// a changed order, pulled down, takes the place of its row
		SERVER.applyStart(2002);
		pull(indent.findViewById(R.id.srl_fragment_my_order));
		idleUntil(() -> orderRows(current).contains("赵强 导游申请开始服务"));
		assertEquals(2, current.getCount());
	}

	/** The guide asks to start by push; accepting opens the map, refusing tells the backend. */
	@Test
	public void theGuidesRequestToStartIsAcceptedOrRefused() {
		order(2001, 3, 10, State.BOOKED);
		order(2002, 4, 20, State.BOOKED);
		login(PHONE, PASSWORD);
		SERVER.applyStart(2001);
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "ORDER_APPLY_START", 2001);
		Intent ask = startedFromPush(StartServiceActivity.class);
		assertEquals(2001, ask.getIntExtra("schedule_id", 0));
		StartServiceActivity start = Robolectric.buildActivity(StartServiceActivity.class, ask).setup().get();
		Button accept = start.findViewById(R.id.btn_accept_activity_start_service);
		idleUntil(accept::isEnabled);
		assertEquals("陈静", text(start, R.id.tv_nick_activity_start_service));
		assertEquals("陈静 申请开始服务", text(start, R.id.tv_apply_start));
		assertEquals("服务费每小时90元，不足1小时按1小时计算", text(start, R.id.tv_tip_activity_start_service));
		accept.performClick();
		Intent map = nextStarted(start, MapChatActivity.class);
		assertEquals("接受开始服务成功", ShadowToast.getTextOfLatestToast());
		assertEquals(StartServiceActivity.Result_code, shadowOf(start).getResultCode());
		assertTrue(start.isFinishing());
		assertEquals(2001, ((Schedule) map.getSerializableExtra("schedule")).getSchedule_id());
		assertEquals(State.STARTED, SERVER.state().order(2001).status);
		assertNotNull(SERVER.state().order(2001).service_start_time);

		// the other guide asks through a notification, and is refused
		SERVER.applyStart(2002);
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "ORDER_APPLY_START", 2002);
		StartServiceActivity second = Robolectric
				.buildActivity(StartServiceActivity.class, startedFromPush(StartServiceActivity.class)).setup().get();
		Button refuse = second.findViewById(R.id.btn_refuse_activity_start_service);
		idleUntil(refuse::isEnabled);
		assertEquals("赵强 申请开始服务", text(second, R.id.tv_apply_start));
		refuse.performClick();
		idleUntil(second::isFinishing);
		assertEquals("您拒绝了开始服务!", ShadowToast.getTextOfLatestToast());
		assertEquals(State.REFUSED_START, SERVER.state().order(2002).status);
	}

	/** The map shows the guide and me, reports my position, counts the time; the finish push ends it. */
	@Test
	public void runningServiceShowsBothPositionsAndEndsWhenTheGuideFinishes() throws Exception {
		State.Order o = order(2001, 3, 0, State.STARTED);
		o.service_start_time = time(-3600);
		SERVER.moveGuide(3, 26.3000, 127.8000);
		locationOn();
		// with no user it asks to go back, and a fix meanwhile is harmless
		MapChatActivity noUser = Robolectric.buildActivity(MapChatActivity.class).setup().get();
		fix(26.2150, 127.6800);
		press(dialog("获取订单失败，请重试"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(noUser.isFinishing());
		login(PHONE, PASSWORD);
		MyIndentActivity indent = Robolectric.buildActivity(MyIndentActivity.class).setup().get();
		ListView current = indent.findViewById(R.id.lv_fragment_my_order);
		idleUntil(() -> current.getCount() == 2);
		assertEquals("陈静 服务中", orderRows(current).get(0));
		tap(current, 0);
		MapChatActivity map = openNext(indent, MapChatActivity.class);
		TextView nick = map.findViewById(R.id.tv_activity_map_tv_nick_name);
		TextView timer = map.findViewById(R.id.activity_map_tv_serviced_time);
		idleUntil(() -> "陈静".contentEquals(nick.getText()));

		fix(26.2150, 127.6800);
		idleUntil(() -> markers(map).size() == 2);
		assertNear(26.2150, 127.6800, markers(map).get(0));
		assertNear(26.3000, 127.8000, markers(map).get(1));
		assertNear(26.2150, 127.6800, map(map).getCameraPosition().target);
		idleUntil(() -> SERVER.state().user(1).latitude != null);
		assertEquals(26.2150, SERVER.state().user(1).latitude, 1e-4);
		assertEquals(127.6800, SERVER.state().user(1).longitude, 1e-4);
		idleUntil(() -> timer.getText().toString().startsWith("1小时00分"));

		SERVER.finishService(2001);
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "ORDER_FINISHED", 2001);
		assertEquals(2001, startedFromPush(ServiceFinishActivity.class).getIntExtra("schedule_id", 0));
		// the map stops counting and sends the user on to rate; it cannot be dismissed
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("对方已结束服务，请前往评分", shadowOf(told).getMessage());
		assertFalse(shadowOf(told).isCancelable());
		String stopped = timer.getText().toString();
		idle(2500);
		assertEquals(stopped, timer.getText().toString());
		told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(2001, nextStarted(map, ServiceFinishActivity.class).getIntExtra("schedule_id", 0));

		// the next service counts its own time
		order(2002, 4, 0, State.STARTED).service_start_time = time(-120);
		MyIndentActivity again = Robolectric.buildActivity(MyIndentActivity.class).setup().get();
		ListView orders = again.findViewById(R.id.lv_fragment_my_order);
		idleUntil(() -> orderRows(orders).contains("赵强 服务中"));
		tap(orders, orderRows(orders).indexOf("赵强 服务中"));
		ActivityController<MapChatActivity> nextScreen = Robolectric
				.buildActivity(MapChatActivity.class, nextStarted(again, MapChatActivity.class)).setup();
		fix(26.2150, 127.6800);
		TextView time = nextScreen.get().findViewById(R.id.activity_map_tv_serviced_time);
		idleUntil(() -> time.getText().toString().startsWith("0小时02分"));

		// left with back, it stops counting, and the service opened after it counts its own time
		nextScreen.get().onBackPressed();
		nextScreen.pause().stop().destroy();
		String left = time.getText().toString();
		// the timer reads the wall clock: long enough that a running timer shows another second
		idle(8000);
		assertEquals(left, time.getText().toString());
		order(2003, 2, 0, State.STARTED).service_start_time = time(-300);
		MyIndentActivity third = Robolectric.buildActivity(MyIndentActivity.class).setup().get();
		ListView rows = third.findViewById(R.id.lv_fragment_my_order);
		idleUntil(() -> orderRows(rows).contains("王芳 服务中"));
		tap(rows, orderRows(rows).indexOf("王芳 服务中"));
		MapChatActivity last;
		// my first fix comes before the order's details: the timer waits for its start time
		synchronized (SERVER.state()) {
			last = openNext(third, MapChatActivity.class);
			fix(26.2150, 127.6800);
		}
		idleUntil(() -> "王芳".contentEquals(((TextView) last.findViewById(R.id.tv_activity_map_tv_nick_name)).getText()));
		idle(5000);
		fix(26.2160, 127.6810);
		TextView clock = last.findViewById(R.id.activity_map_tv_serviced_time);
		idleUntil(() -> clock.getText().toString().startsWith("0小时05分"));
	}

	/** The unpaid service opens at start; unpaid answer, retry, paid, rating, share. */
	@Test
	public void finishedServiceIsPaidAfterAFailureThenRatedAndShared() throws Exception {
		State.Order o = order(2003, 3, 0, State.STARTED);
		o.service_start_time = time(-90 * 60);
		SERVER.finishService(2003);
		MyMainActivity main = startLoggedIn();
		ServiceFinishActivity finish = openNext(main, ServiceFinishActivity.class);
		assertEquals(2003, MyApp.getInstance().getUnPaidId());
		idleUntil(() -> "陈静".contentEquals(((TextView) finish.findViewById(R.id.tv_nick_activity_service_finish)).getText()));
		assertEquals("RMB 180.00", text(finish, R.id.tv_income_finish));
		assertTrue(text(finish, R.id.tv_service_time_finish).startsWith("1时30分"));
		// leaving before paying is refused
		finish.onBackPressed();
		assertEquals("您必须先支付服务费，才能进行其他操作！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(finish.isFinishing());

		finish.findViewById(R.id.alipay_activity_service_finish).performClick();
		Intent pay = paymentScreen();
		assertEquals(18000, new JSONObject(pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")).getInt("amount"));
		Activity host = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		shadowOf(finish).receiveResult(pay, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		PayFailedActivity failed = openNext(finish, PayFailedActivity.class);
		assertEquals("RMB 180.00", text(failed, R.id.tv_charge_activity_pay_failed));
		// without network the charge is not asked for, it says so and both buttons stay usable
		network(false);
		failed.findViewById(R.id.alipay_activity_pay_failed).performClick();
		toast("提交订单失败无网络");
		idleUntil(() -> failed.findViewById(R.id.alipay_activity_pay_failed).isEnabled());
		assertTrue(failed.findViewById(R.id.wechat_activity_pay_failed).isEnabled());
		network(true);
		assertTrue(text(failed, R.id.tv_cost_time_activity_pay_failed).startsWith("1时30分"));

		// retried with WeChat; this time the payment host confirms it
		failed.findViewById(R.id.wechat_activity_pay_failed).performClick();
		pay = paymentScreen();
		assertEquals("wx", SERVER.state().order(2003).charge.channel);
		assertTrue(confirmPayment(2003));
		shadowOf(failed).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		PaySuccessActivity paid = openNext(failed, PaySuccessActivity.class);
		assertEquals("请对陈静本次服务评分", text(paid, R.id.tv_grade_activity_pay_success));
		RatingBar stars = paid.findViewById(R.id.ratingbar_activity_pay_success);
		stars.setRating(0);
		assertEquals(1f, stars.getRating(), 0);
		stars.setRating(4);
		paid.findViewById(R.id.btn_submit_activity_pay_success).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		assertEquals(4, SERVER.state().order(2003).score);
		assertEquals(7, SERVER.state().guide(3).score_num);

		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.ibn_share_wechat).performClick();
		idleUntil(() -> !share.isShowing());
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	/** Customer service and my guides; a chat with a guide shares my location with them. */
	@Test
	public void messagesListMyGuidesAndAChatSharesMyLocation() throws Exception {
		order(2001, 3, 10, State.BOOKED);
		SERVER.moveGuide(3, 26.3100, 127.8100);
		locationOn();
		// with no user (the app restarted under the screen) it says so and closes, so Android never
		// resumes it to ask for locations
		ShareLocationActivity noUser = Robolectric.buildActivity(ShareLocationActivity.class).create().get();
		assertTrue(noUser.isFinishing());
		assertEquals("个人信息获取失败，请重新登陆", ShadowToast.getTextOfLatestToast());
		login(PHONE, PASSWORD);
		ActivityController<MyMainActivity> mainScreen = Robolectric.buildActivity(MyMainActivity.class).setup();
		MyMainActivity main = mainScreen.get();
		// a message from the guide lights the title bar's unread dot until the guide's chat is read
		View unread = ((ViewGroup) rightButton(main.findViewById(R.id.title_activity_main))).getChildAt(2);
		EMChatManager.getInstance().deliverMessage("guide_3");
		idle(20);
		assertEquals(View.VISIBLE, unread.getVisibility());
		rightButton(main.findViewById(R.id.title_activity_main)).performClick();
		ActivityController<MessageActivity> list = Robolectric.buildActivity(MessageActivity.class, nextStarted(main, MessageActivity.class)).setup();
		MessageActivity messages = list.get();
		ListView contacts = messages.findViewById(R.id.lv_message_activity_message);
		idleUntil(() -> contacts.getCount() == 3);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			names.add(((TextView) row(contacts, i).findViewById(R.id.tv_name_item_message)).getText().toString());
		assertEquals(Arrays.asList("客服", "李明", "陈静"), names);
		tap(contacts, 0);
		Intent serviceChat = nextStarted(messages, ChatActivity.class);
		assertEquals("123456", serviceChat.getStringExtra("userId"));
		tap(contacts, 2);
		Intent chatIntent = nextStarted(messages, ChatActivity.class);
		assertEquals("guide_3", chatIntent.getStringExtra("userId"));
		assertEquals(3, chatIntent.getIntExtra("guide_id", 0));
		// the list, left for the chat, no longer hears messages, so it notifies none
		NotificationManager notices = (NotificationManager) messages.getSystemService(Context.NOTIFICATION_SERVICE);
		notices.cancelAll();
		list.pause();
		EMChatManager.getInstance().deliverMessage("guide_3");
		assertTrue(shadowOf(notices).getAllNotifications().isEmpty());

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
		mainScreen.pause().resume();
		assertEquals(View.GONE, unread.getVisibility());
		button(chat.findViewById(android.R.id.content), "共享我的位置").performClick();
		ShareLocationActivity share = openNext(chat, ShareLocationActivity.class);
		idle(100);
		fix(26.2200, 127.6900);
		idleUntil(() -> markers(share).size() == 2);
		assertNear(26.2200, 127.6900, markers(share).get(0));
		assertNear(26.3100, 127.8100, markers(share).get(1));
		idleUntil(() -> SERVER.state().user(1).latitude != null);
		assertEquals(26.2200, SERVER.state().user(1).latitude, 1e-4);

		rightButton(share.findViewById(R.id.tb_activity_share_location)).performClick();
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否结束位置共享？", shadowOf(end).getMessage());
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(20);
		assertEquals(ShareLocationActivity.RESULT_FINISH, shadowOf(share).getResultCode());
		assertTrue(share.isFinishing());

		// shared with the customer service, who has no position: it says so once
		ChatActivity service = Robolectric.buildActivity(ChatActivity.class, serviceChat).setup().get();
		button(service.findViewById(android.R.id.content), "共享我的位置").performClick();
		openNext(service, ShareLocationActivity.class);
		fix(26.2210, 127.6910);
		idleUntil(() -> ShadowToast.showedToast("对方不在线，获取对方位置失败"));
		ShadowToast.reset();
		idle(5000);
		fix(26.2220, 127.6920);
		idleUntil(() -> Math.abs(SERVER.state().user(1).latitude - 26.2220) < 1e-4);
		assertFalse(ShadowToast.showedToast("对方不在线，获取对方位置失败"));
	}

	/** Logged out, a push opens the start screen, which after logging in shows my orders. */
	@Test
	public void aPushWhileLoggedOutLeadsToMyOrdersAfterTheStart() {
		order(2001, 3, 10, State.BOOKED);
		SERVER.applyStart(2001);
		saveAccount();
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "ORDER_APPLY_START", 2001);
		Intent start = startedFromPush(SplashActivity.class);
		assertEquals(2001, start.getIntExtra("schedule_id", 0));
		assertTrue(pushPrefs().getBoolean("haveMessage", false));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
		MyMainActivity main = openNext(splash, MyMainActivity.class);
		MyIndentActivity indent = openNext(main, MyIndentActivity.class);
		assertFalse(pushPrefs().getBoolean("haveMessage", false));
		ListView current = indent.findViewById(R.id.lv_fragment_my_order);
		idleUntil(() -> current.getCount() == 2);
		assertEquals(Arrays.asList("陈静 导游申请开始服务", "李明 已完成"), orderRows(current));
	}

	/** The network flag follows Android's connectivity, and without it the screens say so. */
	@Test
	public void withoutNetworkTheScreensSaySoAndRecoverWhenItReturns() {
		login(PHONE, PASSWORD);
		network(false);
		assertFalse(MyApp.getInstance().isNetWorkEnable());
		MyIndentActivity indent = Robolectric.buildActivity(MyIndentActivity.class).setup().get();
		idleUntil(() -> indent.findViewById(R.id.tv_tip_fragment_my_cancel_order).getVisibility() == View.VISIBLE);
		assertEquals("获取数据失败:无网络", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, indent.findViewById(R.id.tv_tip_fragment_my_order).getVisibility());
		assertEquals(0, ((ListView) indent.findViewById(R.id.lv_fragment_my_order)).getCount());

		network(true);
		assertTrue(MyApp.getInstance().isNetWorkEnable());
		// pulling the list that failed loads it now
		ListView current = indent.findViewById(R.id.lv_fragment_my_order);
		pull(indent.findViewById(R.id.srl_fragment_my_order));
		idleUntil(() -> current.getCount() == 1);
	}

	// ---- the rules these tests rest on ----

	/** Each status opens its own screen; the results come back into the list. */
	@Test
	public void orderRowsOpenTheScreenForTheirStatus() {
		order(2001, 3, 10, State.BOOKED);
		SERVER.applyStart(2001);
		order(2002, 4, 20, State.REFUSED_START);
		order(2003, 2, 0, State.STARTED).service_start_time = time(-600);
		State.Order unpaid = order(2004, 3, 0, State.STARTED);
		unpaid.service_start_time = time(-90 * 60);
		SERVER.finishService(2004);
		order(2005, 4, 60, State.BOOKED);
		login(PHONE, PASSWORD);
		// the screen size the start screen records, which the bottom menu takes its width from
		MyApp.getInstance().setMetrics(app().getResources().getDisplayMetrics());
		MyIndentActivity indent = Robolectric.buildActivity(MyIndentActivity.class).setup().get();
		ListView list = indent.findViewById(R.id.lv_fragment_my_order);
		idleUntil(() -> list.getCount() == 6);
		assertEquals(Arrays.asList("赵强 已预约", "陈静 待付款", "王芳 服务中", "赵强 已拒绝开始服务", "陈静 导游申请开始服务",
				"李明 已完成"), orderRows(list));

		// booked two months ahead: the cancel menu promises the full refund
		tap(list, 0);
		OrderDetailActivity detail = openNext(indent, OrderDetailActivity.class);
		detail.findViewById(R.id.tv_cancel_order).performClick();
		assertEquals("您的预约金将在几个工作日内全额退回",
				((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_popup_order)).getItemAtPosition(0));

		// asked to start, then accepted there: the row becomes "started"
		tap(list, 4);
		Intent ask = nextStarted(indent, StartServiceActivity.class);
		assertEquals(2001, ask.getIntExtra("schedule_id", 0));
		shadowOf(indent).receiveResult(ask, StartServiceActivity.Result_code, null);
		assertEquals("陈静 服务中", orderRows(list).get(4));
		tap(list, 3);
		assertEquals(2002, nextStarted(indent, StartServiceActivity.class).getIntExtra("schedule_id", 0));
		tap(list, 2);
		assertEquals(2003, ((Schedule) nextStarted(indent, MapChatActivity.class).getSerializableExtra("schedule")).getSchedule_id());

		// finished: unpaid offers to pay, paid shows the whole bill
		tap(list, 1);
		OrderDetailFinishActivity bill = openNext(indent, OrderDetailFinishActivity.class);
		idleUntil(() -> "未支付".contentEquals(((TextView) bill.findViewById(R.id.tv_pay_status_activity_order_detail_finish)).getText()));
		assertEquals("RMB 180.00", text(bill, R.id.tv_income_activity_order_detail_finish));
		View goPay = bill.findViewById(R.id.go_pay_activity_order_detail_finish);
		assertEquals(View.VISIBLE, goPay.getVisibility());
		goPay.performClick();
		assertEquals(2004, nextStarted(bill, ServiceFinishActivity.class).getIntExtra("schedule_id", 0));
		tap(list, 5);
		OrderDetailFinishActivity done = openNext(indent, OrderDetailFinishActivity.class);
		idleUntil(() -> "已支付".contentEquals(((TextView) done.findViewById(R.id.tv_pay_status_activity_order_detail_finish)).getText()));
		assertEquals("RMB 300.00", text(done, R.id.tv_income_activity_order_detail_finish));
		assertEquals("2时40分0秒", text(done, R.id.tv_service_time_finish_activity_order_detail_finish));
		assertEquals(View.INVISIBLE, done.findViewById(R.id.go_pay_activity_order_detail_finish).getVisibility());
	}

	/** Logged out or in, unpaid or not, each push type, and the push token a notification leaves. */
	@Test
	public void pushesOpenTheirScreenOnlyWhileNoServiceIsUnpaid() {
		order(2001, 3, 10, State.BOOKED);
		SERVER.applyStart(2001);
		order(2002, 4, 0, State.STARTED).service_start_time = time(-1800);
		SERVER.finishService(2002);
		String token = JPushInterface.getRegistrationID(app());
		assertEquals(token, HttpBase.push_token);

		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "ORDER_FINISHED", 2002);
		assertEquals(2002, startedFromPush(SplashActivity.class).getIntExtra("schedule_id", 0));
		assertEquals(token, HttpBase.push_token);
		login(PHONE, PASSWORD);
		assertEquals(token, SERVER.state().user(1).push_token);

		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "ORDER_APPLY_START", 2001);
		assertEquals(2001, startedFromPush(StartServiceActivity.class).getIntExtra("schedule_id", 0));
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "ORDER_FINISHED", 2002);
		assertEquals(2002, startedFromPush(ServiceFinishActivity.class).getIntExtra("schedule_id", 0));
		Intent told = shadowOf(app()).getBroadcastIntents().stream().filter(i -> MAP_FINISHED.equals(i.getAction()))
				.findFirst().get();
		assertTrue(told.getBooleanExtra("Finished", false));
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "ORDER_REFUNDED", 2001);
		assertNull(shadowOf(app()).getNextStartedActivity());

		// the main screen finds the unpaid service; from then on pushes open nothing
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		nextStarted(main, ServiceFinishActivity.class);
		assertEquals(2002, MyApp.getInstance().getUnPaidId());
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "ORDER_APPLY_START", 2001);
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "ORDER_FINISHED", 2002);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Without network the location screen's requests fail at once with -4, and it says so. */
	@Test
	public void withoutNetworkRequestsFailAtOnceAndTheLocationScreenSaysSo() {
		SERVER.moveGuide(3, 26.3100, 127.8100);
		locationOn();
		login(PHONE, PASSWORD);
		network(false);
		Intent intent = new Intent(app(), ShareLocationActivity.class).putExtra("guide_id", 3)
				.putExtra("guide_portrait", SERVER.imageHost() + "guide_3.png");
		ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class, intent).setup().get();
		idle(100);
		fix(26.2200, 127.6900);
		idleUntil(() -> ShadowToast.showedToast("获取导购位置失败，请检查网络"));
		idleUntil(() -> markers(share).size() == 1);
		assertNear(26.2200, 127.6900, markers(share).get(0));
		assertNull(SERVER.state().user(1).latitude);
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A booking of user 1 with its reservation paid, as the backend keeps it. */
	private static State.Order order(int id, int guideId, int daysAhead, int status) {
		State s = SERVER.state();
		synchronized (s) {
			State.Order o = new State.Order();
			State.Guide g = s.guide(guideId);
			o.id = id;
			o.user_id = 1;
			o.guide_id = guideId;
			o.date = LocalDate.now().plusDays(daysAhead).toString();
			o.area = g.area;
			o.status = status;
			o.reservation_paid = true;
			o.reservation = o.reservation_final = g.reservation;
			o.charge_per_hour = g.charge_per_hour;
			o.place_order_time = time(-86400);
			s.orders.add(o);
			return o;
		}
	}

	private static String time(int secondsFromNow) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + secondsFromNow * 1000L));
	}

	private static void saveAccount() {
		app().getSharedPreferences("Account", Context.MODE_PRIVATE).edit().putString("Email", PHONE)
				.putString("Password", PasswordUtil.getEncryptedPassword(PASSWORD)).commit();
	}

	/** The app started as Android starts it, with a saved account: splash, log in, main screen. */
	private static MyMainActivity startLoggedIn() {
		saveAccount();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MyMainActivity main = openNext(splash, MyMainActivity.class);
		assertNotNull(MyApp.getInstance().getCurrentUser());
		return main;
	}

	/** A push as the push host sends it to the app's package. */
	private static void push(String action, String type, int scheduleId) {
		String pkg = app().getPackageName();
		Intent intent = new Intent(action).setPackage(pkg).addCategory(pkg);
		try {
			intent.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("msg_type", type)
					.put("schedule_id", scheduleId).put("schedule_date", SERVER.state().order(scheduleId).date)
					.put("service_area", "冲绳").toString());
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		if (!action.equals(JPushInterface.ACTION_MESSAGE_RECEIVED))
			intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		app().sendBroadcast(intent);
		idle(20);
	}

	/** The screen a push opened (started from the receiver, so in a new task). */
	private static Intent startedFromPush(Class<? extends Activity> expected) {
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return next;
	}

	private static android.content.SharedPreferences pushPrefs() {
		return app().getSharedPreferences("PushMessage", Context.MODE_PRIVATE);
	}

	/** The payment screen the app asked for, by the name the payment SDK is reached by. */
	private static Intent paymentScreen() {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(app().getPackageName() + ".wxapi.WXPayEntryActivity", next[0].getComponent().getClassName());
		return next[0];
	}

	private static void locationOn() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		lm.setLocationEnabled(true);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** A GPS fix from Android's location service. */
	private static void fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle(20);
	}

	/** The map stand-in keeps what it was given; read it as the user would see it drawn. */
	private static GoogleMap map(FragmentActivity activity) {
		return field(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMap), "map");
	}

	private static List<LatLng> markers(FragmentActivity activity) {
		List<LatLng> at = new ArrayList<>();
		for (Object marker : (List<?>) field(map(activity), "markers"))
			at.add(field(marker, "position"));
		return at;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void assertNear(double latitude, double longitude, LatLng at) {
		assertEquals(latitude, at.latitude, 1e-4);
		assertEquals(longitude, at.longitude, 1e-4);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	/** Each order row as the user reads it: the guide and the status. */
	private static List<String> orderRows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = row(list, i);
			rows.add(((TextView) row.findViewById(R.id.tv_name_item_my_order)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_status_item_my_order)).getText());
		}
		return rows;
	}

	private static Button button(View root, String label) {
		if (root instanceof Button && label.contentEquals(((Button) root).getText()))
			return (Button) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}
}
