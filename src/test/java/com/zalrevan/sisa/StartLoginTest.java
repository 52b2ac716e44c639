/*
 * Drives the app's start, log-in, registration, password reset, main screen, about and web page
 * screens under Robolectric, against the backend replacement in SERVER, and checks both what the
 * screens show and what SERVER.state() recorded. Each test builds an activity with setup(), acts
 * through the small helpers at the end (shown, type, tap, the TitleBar taps) and the AppTestBase
 * ones (openNext, nextStarted, idle, idleUntil, toast, dialog, press, choose, crop, login), then
 * asserts. The tests share state through the MyApp singleton's current user, the Account shared
 * preferences the splash reads back, and the server state. The last tests pin down rules the
 * others rest on: HttpBase's error mapping, JSONUtil's value types, and the account and password
 * checks.
 */
package com.zalrevan.sisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.zalrevan.sisa.bean.MyKeyValues;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.logister.LoginActivity;
import com.zalrevan.sisa.logister.RegisterActivity;
import com.zalrevan.sisa.ui.AboutUsActivity;
import com.zalrevan.sisa.ui.AddCouponActivity;
import com.zalrevan.sisa.ui.ChooseDateActivity;
import com.zalrevan.sisa.ui.ChoosePartnerDetailActivity;
import com.zalrevan.sisa.ui.LocalInfoListActivity;
import com.zalrevan.sisa.ui.MessageActivity;
import com.zalrevan.sisa.ui.MyIndentActivity;
import com.zalrevan.sisa.ui.MyInfoActivity;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.ui.SettingsActivity;
import com.zalrevan.sisa.ui.SplashActivity;
import com.zalrevan.sisa.ui.WebViewActivity;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.JSONUtil;
import com.zalrevan.sisa.util.PasswordUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.CusWebView;
import com.zalrevan.sisa.widget.TitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.State;

/**
 * Start, log in, register, reset the password, the main screen, about us and the web
 * page screen, each from the screen a user opens it from, against the backend replacement.
 */
public class StartLoginTest extends AppTestBase {

	// ---- start ----

	@Test
	public void startOpensTheMainScreenLoggedOutWhenNoAccountWorksOrNoNetwork() throws Exception {
		// nothing saved: the main screen, logged out, without a message; told of the registration
		// id, the splash goes on through its receiver, not its "push service did not start" timer
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing is saved in the Account preferences, so the splash has no account to log in with
		// and must still reach the main screen.
		openNext(splash, MyMainActivity.class);
		assertTrue(ShadowLog.getLogsForTag("SplashActivity").isEmpty());
		assertTrue(splash.isFinishing());
		// loggedInAs reads MyApp's current user, so 0 here means no log-in happened on the way.
		assertEquals(0, loggedInAs());
		assertNull(ShadowToast.getTextOfLatestToast());

		// the registration id told only after the timer went on: the main screen opens once
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling 2400 ms first lets the splash's timer run before the id arrives; init is then
		// called by hand so the receiver fires late.
		idle(2400);
		JPushInterface.init(RuntimeEnvironment.getApplication());
		nextStarted(splash, MyMainActivity.class);
		// A null next start after a further 2500 ms shows that the late id and the timer do not
		// both open the main screen.
		idle(2500);
		assertNull(shadowOf(splash).getNextStartedActivity());

		// a saved account whose password was changed elsewhere: it says so and goes on logged out
		RuntimeEnvironment.getApplication().getSharedPreferences("Account", Context.MODE_PRIVATE).edit()
				.putString("Email", "13800138000").putString("Password", PasswordUtil.getEncryptedPassword("oldpass1"))
				.commit();
		// The splash reads back the Account preferences just written; oldpass1 is not the server's
		// password for 13800138000, so the automatic log-in is refused.
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		openNext(splash, MyMainActivity.class);
		assertEquals("自动登陆失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, loggedInAs());

		// no network: it says so and goes on without asking the backend
		ShadowToast.reset();
		// With no active network info, the app's connectivity check sees no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		openNext(splash, MyMainActivity.class);
		assertEquals("网络不给力，请检查网络连接！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, loggedInAs());
		// sessions fills only on a successful log-in, and no start in this test had one, so an
		// empty map shows the last start made no request.
		assertTrue(SERVER.state().sessions.isEmpty());
	}

	// ---- log in ----

	@Test
	public void logInWithPhoneOrEmailIsRememberedForTheNextStart() {
		// Each wrong input below is refused by a toast while the activity stays open and no user
		// is set.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Fragment form = shown(login, "LoginFragment");
		assertEquals("登录", title(bar(form, R.id.titlebar_fragment_login)));
		// 1380013800 has ten digits, so it fails StringUtil.isPhone, and it has no @ to pass as an
		// email either.
		logIn(form, "1380013800", "sisa123");
		toast("请输入正确的账号");
		logIn(form, "13800138000", "");
		toast("请输入有效的密码");
		// wrong12 is seven characters, so it passes the local password check and is refused only
		// by the server.
		logIn(form, "13800138000", "wrong12");
		toast("登陆失败");
		assertFalse(login.isFinishing());
		assertEquals(0, loggedInAs());

		logIn(form, "13800138000", "sisa123");
		nextStarted(login, MyMainActivity.class);
		// The log-in screen finishes after it starts the main screen, so the test waits for that
		// instead of checking at once.
		idleUntil(login::isFinishing);
		assertEquals("旅行者小王", MyApp.getInstance().getCurrentUser().getUser_name());

		// the next start logs in by itself with the remembered account
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The successful log-in above saved the account where the splash looks, so this start logs
		// in as user 1 with no typing.
		openNext(splash, MyMainActivity.class);
		assertEquals(1, loggedInAs());

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		form = shown(login, "LoginFragment");
		logIn(form, "lin@example.com", "travel88");
		nextStarted(login, MyMainActivity.class);
		assertEquals("林小姐", MyApp.getInstance().getCurrentUser().getUser_name());
		// sessions maps a session id to a user id, so the session the app now holds belongs to
		// user 2.
		assertEquals(2, (int) SERVER.state().sessions.get(MyApp.getInstance().getCurrentUser().getSessionid()));

		// the push host gives no registration id, even after the retry: it logs in all the same
		HttpBase.push_token = "";
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		form = shown(login, "LoginFragment");
		logIn(form, "13800138000", "sisa123");
		// The first failure offers a retry; the positive button takes it, and the retry also gets
		// no id.
		press(dialog("推送服务绑定失败，是否重试！"), DialogInterface.BUTTON_POSITIVE);
		idle(600);
		// Clearing push_token and the push_stand_in preferences again makes the next log-in fail
		// to get an id a second time, and that leads to the unsupported-phone dialog instead of
		// the retry one.
		HttpBase.push_token = "";
		RuntimeEnvironment.getApplication().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).edit().clear()
				.commit();
		logIn(form, "13800138000", "sisa123");
		press(dialog("Sisa推送暂时不支持您的手机！"), DialogInterface.BUTTON_POSITIVE);
		nextStarted(login, MyMainActivity.class);
		assertEquals(1, loggedInAs());
	}

	// ---- register ----

	@Test
	public void registerByPhoneOrEmailWithPortraitThenLogsIn() throws Exception {
		// by phone, the portrait from the camera
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The log-in title bar's right area opens registration; its intent is kept so the result
		// can be handed back to the log-in screen further down.
		tapRight(bar(shown(login, "LoginFragment"), R.id.titlebar_fragment_login));
		Intent toRegister = nextStarted(login, RegisterActivity.class);
		// The registration activity is built from the intent the log-in screen started, so it gets
		// whatever extras that screen put in.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		Fragment account = shown(register, "InputAccountFragment_register");
		assertEquals("注册", title(bar(account, R.id.titlebar_fragment_input_account)));
		// a space typed after the number is not kept
		type(account, R.id.edit_fragment_input_account, "13900001111 ");
		tap(account, R.id.register_fragment_input_account);
		Fragment phone = shown(register, "PhoneFragment_Register");
		toast("发送成功，请注意查收");
		// lastValidationCode gives the code the server sent to this number, so the test types what
		// a user would have received.
		String code = SERVER.lastValidationCode("13900001111");
		// substring(1) drops the first character, leaving five, which the phone screen refuses as
		// not a six-digit code.
		type(phone, R.id.edit_fragment_logister_phone, code.substring(1));
		tap(phone, R.id.bt_register_fragment_logister_phone);
		toast("请输入正确的六位验证码");
		type(phone, R.id.edit_fragment_logister_phone, code);
		tap(phone, R.id.bt_register_fragment_logister_phone);
		// Mismatched entries, then zhang (5 characters) and zhang12345678 (13 characters), fall
		// just outside the 6 to 12 range, so each attempt stays on the password screen until
		// zhang123.
		setPassword(register, "zhang123", "zhang124");
		toast("两次密码不一致，请重新输入");
		setPassword(register, "zhang", "zhang");
		toast("为了账户安全，密码长度请保持在6~12位之间");
		setPassword(register, "zhang12345678", "zhang12345678");
		toast("请输入有效的密码");
		setPassword(register, "zhang123", "zhang123");
		Fragment info = shown(register, "SetUserInfoFragment");
		type(info, R.id.regist_nickname, "小张");
		// Finishing without a portrait is refused before anything is sent.
		tap(info, R.id.info_finish);
		toast("请选择头像");
		tap(info, R.id.regist_avatar);
		choose("拍照");
		Intent camera = shadowOf(register).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries a 120 by 90 bitmap in the data extra, the form an image
		// capture returns when given no output file.
		shadowOf(register).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
		// net_path is the server's path for the uploaded portrait, and the avatar view must now
		// hold a drawable.
		Intent cropped = crop(register);
		assertEquals("upload/1.jpg", cropped.getStringExtra("net_path"));
		assertNotNull(((ImageView) info.getView().findViewById(R.id.regist_avatar)).getDrawable());
		tap(info, R.id.info_finish);
		toast("注册成功");
		nextStarted(register, MyMainActivity.class);
		// Registration both starts the main screen and returns RESULT_OK before finishing, so the
		// test waits for both.
		idleUntil(() -> shadowOf(register).getResultCode() == Activity.RESULT_OK && register.isFinishing());
		State.User zhang = SERVER.state().account("13900001111");
		assertEquals("小张", zhang.name);
		// No sex button was touched, so the default choice is stored as 1; checking the female
		// button for the second user gives 2.
		assertEquals(1, zhang.sex);
		assertEquals("upload/1.jpg", zhang.portrait);
		assertEquals(zhang.id, loggedInAs());
		// the log-in screen it came from closes, and the next start logs in as the new user
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		openNext(splash, MyMainActivity.class);
		assertEquals(zhang.id, loggedInAs());

		// by email, the portrait from the album; a wrong code is refused when registering
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tapRight(bar(shown(login, "LoginFragment"), R.id.titlebar_fragment_login));
		RegisterActivity register2 = Robolectric.buildActivity(RegisterActivity.class,
				nextStarted(login, RegisterActivity.class)).setup().get();
		account = shown(register2, "InputAccountFragment_register");
		type(account, R.id.edit_fragment_input_account, "mei@example.com");
		tap(account, R.id.register_fragment_input_account);
		Fragment email = shown(register2, "EmailFragment_Register");
		assertEquals("mei@example.com", text(email, R.id.tv_emailaddress_fragment_logister_email));
		code = SERVER.lastValidationCode("mei@example.com");
		// Picking 111111 when the real code is 000000 guarantees a six-digit code the server will
		// refuse.
		String wrong = code.equals("000000") ? "111111" : "000000";
		type(email, R.id.regist_email_vcode, wrong);
		tap(email, R.id.bt_fragment_logister_email);
		setPassword(register2, "mei12345", "mei12345");
		info = shown(register2, "SetUserInfoFragment");
		tap(info, R.id.regist_avatar);
		choose("相册");
		Intent album = shadowOf(register2).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// The picture is written into the cache directory so the album result can point at a real
		// file URI for the crop step.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(register2).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// This second upload in the test is stored as upload/2.jpg.
		assertEquals("upload/2.jpg", crop(register2).getStringExtra("net_path"));
		type(info, R.id.regist_nickname, "美美");
		((RadioButton) info.getView().findViewById(R.id.female)).setChecked(true);
		tap(info, R.id.info_finish);
		toast("注册失败:验证码错误!");
		// A refused registration creates no account on the server.
		assertNull(SERVER.state().account("mei@example.com"));
		// back to the code, then through the password and profile again
		register2.onBackPressed();
		register2.onBackPressed();
		idle(500);
		email = shown(register2, "EmailFragment_Register");
		type(email, R.id.regist_email_vcode, code);
		tap(email, R.id.bt_fragment_logister_email);
		setPassword(register2, "mei12345", "mei12345");
		info = shown(register2, "SetUserInfoFragment");
		type(info, R.id.regist_nickname, "美美");
		((RadioButton) info.getView().findViewById(R.id.female)).setChecked(true);
		tap(info, R.id.info_finish);
		nextStarted(register2, MyMainActivity.class);
		State.User mei = SERVER.state().account("mei@example.com");
		assertEquals("美美", mei.name);
		assertEquals(2, mei.sex);
		assertEquals("upload/2.jpg", mei.portrait);
		assertEquals("美美", MyApp.getInstance().getCurrentUser().getUser_name());
	}

	// ---- reset a forgotten password ----

	@Test
	public void resetForgottenPasswordByPhoneOrEmailThenLogIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Fragment form = shown(login, "LoginFragment");
		tap(form, R.id.tv_find_pass_fragment_login);
		choose("通过手机找回");
		// The account screen for a phone reset carries the tag phone; the email way uses the tag
		// email.
		Fragment account = shown(login, "phone");
		// The log-in form is hidden, not removed, which is why the same form comes back after the
		// reset.
		assertTrue(form.isHidden());
		assertEquals("请输入手机号码", ((EditText) account.getView().findViewById(R.id.edit_fragment_input_account)).getHint());
		type(account, R.id.edit_fragment_input_account, "13800138000");
		tap(account, R.id.register_fragment_input_account);
		Fragment phone = shown(login, "PhoneFragment_ResetPwd");
		toast("发送成功，请注意查收");
		// Tapping with the code field empty is refused before any request.
		tap(phone, R.id.bt_register_fragment_logister_phone);
		toast("请输入验证码");
		type(phone, R.id.edit_fragment_logister_phone, SERVER.lastValidationCode("13800138000"));
		tap(phone, R.id.bt_register_fragment_logister_phone);
		Fragment pass = shown(login, "ReSetPasswordFragment_Phone");
		assertEquals("设置新密码", title(bar(pass, R.id.titlebar_fragment_logister_setpass)));
		type(pass, R.id.regist_pwd, "newpass8");
		type(pass, R.id.regist_comfirm_pwd, "newpass8");
		tap(pass, R.id.bt_next_fragment_logister_setpass);
		toast("重置成功");
		form = shown(login, "LoginFragment");
		// the reset screens are gone: Back leaves from the log-in form
		assertEquals(0, login.getSupportFragmentManager().getBackStackEntryCount());
		// The server keeps the MD5 of the password, so the reset is checked by hashing newpass8
		// the same way.
		assertEquals(PasswordUtil.getMD5("newpass8"), SERVER.state().user(1).passwd);
		logIn(form, "13800138000", "newpass8");
		nextStarted(login, MyMainActivity.class);
		assertEquals(1, loggedInAs());

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		form = shown(login, "LoginFragment");
		tap(form, R.id.tv_find_pass_fragment_login);
		choose("通过邮箱找回");
		account = shown(login, "email");
		// lin@example has no dot after the @, so StringUtil.isEmail refuses it and the screen
		// stays.
		type(account, R.id.edit_fragment_input_account, "lin@example");
		tap(account, R.id.register_fragment_input_account);
		toast("请输入有效的邮箱地址");
		type(account, R.id.edit_fragment_input_account, "lin@example.com");
		tap(account, R.id.register_fragment_input_account);
		Fragment email = shown(login, "EmailFragment_ResetPwd");
		assertEquals("lin@example.com", text(email, R.id.tv_emailaddress_fragment_logister_email));
		type(email, R.id.regist_email_vcode, SERVER.lastValidationCode("lin@example.com"));
		tap(email, R.id.bt_fragment_logister_email);
		pass = shown(login, "ReSetPasswordFragment_Email");
		type(pass, R.id.regist_pwd, "linnew99");
		type(pass, R.id.regist_comfirm_pwd, "linnew99");
		tap(pass, R.id.bt_next_fragment_logister_setpass);
		toast("重置成功");
		logIn(shown(login, "LoginFragment"), "lin@example.com", "linnew99");
		nextStarted(login, MyMainActivity.class);
		assertEquals(2, loggedInAs());
	}

	// ---- main screen ----

	@Test
	public void mainScreenDrawerTilesLoginPromptAndBackTwice() {
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		TitleBar bar = main.findViewById(R.id.title_activity_main);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		assertEquals("冲绳", title(bar));
		// Child 2 of the title bar is the right area, and its child 2 is the unread dot, hidden
		// while nothing is unread.
		assertEquals(View.GONE, ((ViewGroup) bar.getChildAt(2)).getChildAt(2).getVisibility()); // nothing unread
		// The left area toggles the drawer; settle draws frames so the slide finishes before its
		// state is read.
		tapLeft(bar);
		settle(main);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		tapLeft(bar);
		settle(main);
		assertFalse(drawer.isDrawerOpen(Gravity.START));

		// logged out: items that need a user ask to log in first
		for (int id : new int[] { R.id.my_indent_slide_menu, R.id.disacount_slide_menu, R.id.my_avatar_slide_menu,
				R.id.contact_service_slide_menu }) {
			// Each of these items shows the log-in prompt; the negative button dismisses it and
			// starts nothing.
			main.findViewById(id).performClick();
			idle(300);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您还未登录，现在去登录?", shadowOf(prompt).getMessage().toString());
			prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		// The right area also needs a user; confirming its prompt opens the log-in screen.
		tapRight(bar);
		idle(50);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextStarted(main, LoginActivity.class);
		// the rest open without a user
		main.findViewById(R.id.setting_slide_menu).performClick();
		nextStarted(main, SettingsActivity.class);
		main.findViewById(R.id.mquery).performClick();
		nextStarted(main, ChooseDateActivity.class);
		main.findViewById(R.id.localdetail).performClick();
		nextStarted(main, LocalInfoListActivity.class);
		main.findViewById(R.id.club).performClick();
		// The club tile opens the partner detail in service mode; the name appears only after the
		// server's reply, so the test waits for it.
		ChoosePartnerDetailActivity service = openNext(main, ChoosePartnerDetailActivity.class);
		assertTrue(service.getIntent().getBooleanExtra("isService", false));
		idleUntil(() -> "客服小美".equals(text(service, R.id.name_head_choose_partner_detail)));

		// logged in: each item opens its screen
		login("13800138000", "sisa123");
		// A fresh main screen is built after logging in so it sees the user from the start.
		main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		idle(300);
		tapLeft(main.findViewById(R.id.title_activity_main));
		settle(main);
		main.findViewById(R.id.my_indent_slide_menu).performClick();
		settle(main);
		// Choosing an item closes the drawer before its screen opens.
		assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		nextStarted(main, MyIndentActivity.class);
		main.findViewById(R.id.disacount_slide_menu).performClick();
		nextStarted(main, AddCouponActivity.class);
		main.findViewById(R.id.my_avatar_slide_menu).performClick();
		nextStarted(main, MyInfoActivity.class);
		main.findViewById(R.id.contact_service_slide_menu).performClick();
		// Contacting the service opens the chat with user id 123456.
		assertEquals("123456", nextStarted(main, ChatActivity.class).getStringExtra("userId"));
		tapRight(main.findViewById(R.id.title_activity_main));
		nextStarted(main, MessageActivity.class);

		// back twice to leave, which forgets the user
		main.onBackPressed();
		// The first Back only shows the exit hint and keeps the activity open.
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		idle(500);
		// A second Back within 500 ms finishes it and clears MyApp's current user.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(0, loggedInAs());
	}

	// ---- about us ----

	@Test
	public void aboutUsShowsTheVersionName() {
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.about_slide_menu).performClick();
		AboutUsActivity about = openNext(main, AboutUsActivity.class);
		assertEquals("关于我们", title(about.findViewById(R.id.titlebar_activity_about_us)));
		// The about screen shows the version name, which is 1.0 in this build.
		assertEquals("1.0", text(about, R.id.version_name_about_us));
		tapLeft(about.findViewById(R.id.titlebar_activity_about_us));
		assertTrue(about.isFinishing());
	}

	// ---- web page screen ----

	@Test
	public void webPageTilesShowTheirPageWithTitle() throws Exception {
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.conferenceBoard).performClick();
		WebViewActivity web = openNext(main, WebViewActivity.class);
		assertEquals("观光团宣传", title(web.findViewById(R.id.titlebar_activity_webview)));
		// The conference board tile loads a fixed address, while the shop advert tile loads a page
		// from the backend with id 14.
		assertEquals("http://tourism-promo.example", page(web).getLastLoadedUrl());

		main.findViewById(R.id.salt_Bureau).performClick();
		web = openNext(main, WebViewActivity.class);
		TitleBar bar = web.findViewById(R.id.titlebar_activity_webview);
		assertEquals("店铺广告", title(bar));
		String url = page(web).getLastLoadedUrl();
		assertEquals(SERVER.baseUrl() + "base/get_local_information_detail_html?id=14", url);
		// the title's back button first goes back through the pages followed, then leaves
		page(web).pushEntryToHistory(url);
		page(web).pushEntryToHistory(url + "#talks");
		tapLeft(bar);
		assertEquals(url, ((CusWebView) web.findViewById(R.id.mwv_activity_activity_webview)).mWebView.getUrl());
		assertFalse(web.isFinishing());
		tapLeft(bar);
		assertTrue(web.isFinishing());
	}

	// ---- rules the tests rest on ----

	@Test
	public void httpBaseMapsReplyCodesToItsOwnErrors() throws Exception {
		// replies the backend replacement never gives: the server's own words are not shown
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler answers by path: /booked gives code 107 with a message, /nomsg gives 107
		// without one, /odd gives the unknown code 999, /broken gets status 500, and every other
		// path, /nocode included, gets a body with no code.
		other.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = ("/booked".equals(path) ? "{\"code\":107,\"msg\":\"server words\"}"
					: "/nomsg".equals(path) ? "{\"code\":107}"
					: "/odd".equals(path) ? "{\"code\":999,\"msg\":\"server words\"}"
					: "{\"msg\":\"no code\"}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders("/broken".equals(path) ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		other.start();
		try {
			// The server was bound to port 0, so the port it really took is read back here.
			String at = "http://" + other.getAddress().getHostString() + ":" + other.getAddress().getPort();
			HttpBase base = new HttpBase(RuntimeEnvironment.getApplication());
			// doGetEntityConnect is private, so it is reached by reflection and made accessible.
			Method call = HttpBase.class.getDeclaredMethod("doGetEntityConnect", int.class, String.class, List.class,
					boolean.class, HttpBase.JsonObjectListener.class);
			call.setAccessible(true);
			// For code 107 HttpBase shows its own booked message, whether or not the server sent a
			// message of its own.
			assertError(107, "该档期已被预定", l -> invoke(call, base, at + "/booked", l));
			assertError(107, "该档期已被预定", l -> invoke(call, base, at + "/nomsg", l));
			// A code HttpBase does not know maps to -1, not to the server's words.
			assertError(-1, "未知错误", l -> invoke(call, base, at + "/odd", l));
			// A reply without a code maps to -3, the JSON parse error.
			assertError(-3, "JSON解析异常", l -> invoke(call, base, at + "/nocode", l));
			// A 500 status maps to -2, the network failure, before the body is read as a reply.
			assertError(-2, "联网失败", l -> invoke(call, base, at + "/broken", l));
		} finally {
			// stop(0) closes the server at once even if an exchange is still open.
			other.stop(0);
		}
	}

	@Test
	public void jsonUtilKeepsEachValueType() throws Exception {
		// The third argument picks the type: 1 keeps an Integer, 2 a Double, 5 and 6 keep the text
		// as a string, and 9 is not kept at all.
		JSONObject json = JSONUtil.List2Json(Arrays.asList(new MyKeyValues("user_id", 7, 1),
				new MyKeyValues("latitude", 26.2124, 2), new MyKeyValues("image_data", "iVBOR/+=", 5),
				new MyKeyValues("account", "13800138000", 6), new MyKeyValues("email", null, 6),
				new MyKeyValues("other", "x", 9)));
		assertEquals(Integer.valueOf(7), json.get("user_id"));
		assertEquals(Double.valueOf(26.2124), json.get("latitude"));
		assertEquals("iVBOR/+=", json.get("image_data"));
		assertEquals("13800138000", json.get("account")); // a number in text stays text
		// A null value leaves the key out, and so does type 9, which gives four of the six keys.
		assertFalse(json.has("email")); // no value, no key: a reset by phone sends no email
		assertFalse(json.has("other"));
		assertEquals(4, json.length());
	}

	@Test
	public void accountChecksAndTheRememberedPassword() {
		// isPhone wants eleven digits starting with 1: ten or twelve digits, a leading 2, a letter
		// or an empty string all fail.
		assertTrue(StringUtil.isPhone("13800138000"));
		for (String bad : new String[] { "1380013800", "138001380001", "23800138000", "1380013800a", "" })
			assertFalse(bad, StringUtil.isPhone(bad));
		assertTrue(StringUtil.isEmail("lin@example.com"));
		assertTrue(StringUtil.isEmail("mei.li+trip@mail.example.co"));
		for (String bad : new String[] { "lin@example", "lin.example.com", "@example.com", "lin@@example.com", "" })
			assertFalse(bad, StringUtil.isEmail(bad));
		// isPassword accepts 6 and 12 characters and refuses 5 and 13, the limits the registration
		// toasts enforce.
		assertTrue(StringUtil.isPassword("sisa12") && StringUtil.isPassword("abcdefghijkl"));
		assertFalse(StringUtil.isPassword("sisa1") || StringUtil.isPassword("abcdefghijklm"));

		// kept on the device so that the start can read it back
		for (String pwd : new String[] { "travel88", "密码abc123", "" }) {
			String kept = PasswordUtil.getEncryptedPassword(pwd);
			assertTrue(pwd.isEmpty() || !kept.contains(pwd));
			assertEquals(pwd, PasswordUtil.getUnEncryptedPassword(kept));
		}
	}

	/** runs the call, waits for its reply and checks the error */
	private static void assertError(int code, String msg, java.util.function.Consumer<HttpBase.JsonObjectListener> call) {
		// A one-slot array lets the anonymous listener hand its result back out of the callback.
		Object[] got = new Object[1];
		call.accept(new HttpBase.JsonObjectListener() {
			@Override
			public void OnSuccess(JSONObject json) {
				got[0] = "success";
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode error) {
				got[0] = error;
			}
		});
		// The reply arrives on another thread and is posted back, so the test idles until either
		// callback has stored something.
		idleUntil(() -> got[0] != null);
		// When success came instead, String.valueOf puts it in the failure message.
		assertTrue(String.valueOf(got[0]), got[0] instanceof HttpBase.ErrorCode);
		assertEquals(code, ((HttpBase.ErrorCode) got[0]).getCode());
		assertEquals(msg, ((HttpBase.ErrorCode) got[0]).getMsg());
	}

	private static void invoke(Method call, HttpBase base, String url, HttpBase.JsonObjectListener l) {
		try {
			// The listener gets the outcome later; invoke only starts the request, with an empty
			// parameter list.
			call.invoke(base, 1, url, new ArrayList<MyKeyValues>(), false, l);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure becomes an AssertionError, so the lambdas passed to
			// assertError need no checked exceptions.
			throw new AssertionError(e);
		}
	}

	// ---- helpers ----

	/** the id of the user the app holds, 0 when logged out */
	private static int loggedInAs() {
		return MyApp.getInstance().getCurrentUser() == null ? 0 : MyApp.getInstance().getCurrentUser().getUser_id();
	}

	/** lets the drawer's slide run: it moves as the screen is drawn frame by frame */
	private static void settle(Activity a) {
		// Drawing the whole window 40 times with 20 ms idles in between gives the drawer about 800
		// ms of frames to finish its slide.
		View root = a.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			idle(20);
			root.draw(canvas);
		}
	}

	private static org.robolectric.shadows.ShadowWebView page(WebViewActivity web) {
		// CusWebView wraps the real WebView in its mWebView field, and the shadow of that view
		// records loads and history.
		return shadowOf(((CusWebView) web.findViewById(R.id.mwv_activity_activity_webview)).mWebView);
	}

	/** waits until the fragment with this tag is added and not hidden */
	private static Fragment shown(FragmentActivity a, String tag) {
		// The array lets the lambda keep the fragment it found so it can be returned after
		// waiting.
		final Fragment[] f = new Fragment[1];
		// The view must exist too, so the callers can look up fields without a null view.
		idleUntil(() -> (f[0] = a.getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].isAdded()
				&& !f[0].isHidden() && f[0].getView() != null);
		return f[0];
	}

	private static void type(Fragment f, int id, String text) {
		((EditText) f.getView().findViewById(id)).setText(text);
	}

	private static void tap(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		// Idling 50 ms after each click lets the work the click posts run before the next step.
		idle(50);
	}

	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static TitleBar bar(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	// TitleBar builds its children in code: left area, title, right area (icon, text, unread dot)
	private static String title(TitleBar bar) {
		// The title is child 1; the left area is child 0 and the right area child 2.
		return ((TextView) bar.getChildAt(1)).getText().toString();
	}

	private static void tapLeft(TitleBar bar) {
		bar.getChildAt(0).performClick();
		idle(50);
	}

	private static void tapRight(TitleBar bar) {
		bar.getChildAt(2).performClick();
		idle(50);
	}

	private static void logIn(Fragment form, String account, String password) {
		type(form, R.id.account_fragment_login, account);
		type(form, R.id.password_fragment_login, password);
		tap(form, R.id.bt_fragment_login);
	}

	/** on the set-password screen of a register or reset flow */
	private static void setPassword(FragmentActivity a, String password, String again) {
		Fragment pass = shown(a, "SetPasswordFragment");
		// The title tells this first-password screen apart from the reset screens, which show a
		// set-new-password title.
		assertEquals("设置密码", title(bar(pass, R.id.titlebar_fragment_logister_setpass)));
		type(pass, R.id.regist_pwd, password);
		type(pass, R.id.regist_comfirm_pwd, again);
		tap(pass, R.id.bt_next_fragment_logister_setpass);
	}

}
