/*
 * Robolectric tests that drive the settings screen, the profile editor with its portrait crop and
 * upload, and the local-information lists against an in-process backend. Each test builds
 * activities and clicks their views, answers dialogs and hands activity results back by hand. It
 * then checks on-screen text, shared preferences, files on disk and the backend state.
 * SERVER.state() is read and changed inside synchronized blocks on that state object, and the
 * private helpers at the end read uploads and users, write filler files and generate solid-colour
 * PNGs.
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.fragment.Department_storeFragment;
import com.zalrevan.sisa.fragment.HotelFragment;
import com.zalrevan.sisa.fragment.LialiFragment;
import com.zalrevan.sisa.fragment.Sceni_spotFragment;
import com.zalrevan.sisa.ui.ClipPictureActivity;
import com.zalrevan.sisa.ui.LocalInfoDetailActivity;
import com.zalrevan.sisa.ui.LocalInfoListActivity;
import com.zalrevan.sisa.ui.MessageActivity;
import com.zalrevan.sisa.ui.MyInfoActivity;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.ui.PictureLookActivity;
import com.zalrevan.sisa.ui.SettingEmailActivity;
import com.zalrevan.sisa.ui.SettingInfoActivity;
import com.zalrevan.sisa.ui.SettingsActivity;
import com.zalrevan.sisa.ui.SplashActivity;
import com.zalrevan.sisa.util.SaveUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.State;

/**
 * Settings, the profile and local information, each from the screen a user opens it
 * from, against the backend replacement. Real pixels (NATIVE) because the portrait is cropped,
 * compressed and uploaded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsProfileTest extends AppTestBase {

	/**
	 * Fill colour of every PNG that png() makes; upload and avatar checks compare pixels against
	 * it, through near() where JPEG compression may shift the channels.
	 */
	private static final int PORTRAIT_COLOUR = Color.rgb(46, 139, 87);

	// ---- settings ----

	@Test
	public void settingsFromTheDrawer() throws Exception {
		// Logging in first makes the log-out button visible, and it stores the session id read
		// next.
		login("13800138000", "sisa123");
		// Captured before logging out so the later check can prove the backend dropped exactly
		// this session.
		String session = SaveUtil.getValue("sessionid");
		File cached = new File(MyConfig.FILE_PATH, "places/big");
		// 3 * 1024 * 1024 = 3145728 bytes of zeros under FILE_PATH, which the settings screen must
		// report as "3 M".
		write(cached, 3 * 1024 * 1024);
		// The controller is kept so the intent that logging out starts can later be delivered to
		// this same main instance.
		ActivityController<MyMainActivity> mainController = Robolectric.buildActivity(MyMainActivity.class).setup();
		MyMainActivity main = mainController.get();
		main.findViewById(R.id.setting_slide_menu).performClick();
		// Kept so the cancelled result can be routed back to the main screen once settings end.
		Intent toSettings = nextStarted(main, SettingsActivity.class);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();

		// push notifications: on by default, off after a tap, and still off on the next visit; a
		// guide's message that the message list hears is notified only while on
		ImageView toggle = settings.findViewById(R.id.iv_toggle_activity_settings);
		assertTrue(toggle.isSelected());
		// The message list is resumed here, so the following deliveries reach a listening screen;
		// it is paused again before the chat opens.
		ActivityController<MessageActivity> list = Robolectric.buildActivity(MessageActivity.class).setup();
		NotificationManager notices = (NotificationManager) main.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// With push on, one delivered message produces exactly one notification.
		EMChatManager.getInstance().deliverMessage("guide_1");
		assertEquals(1, shadowOf(notices).getAllNotifications().size());
		// Cleared so the emptiness check after the toggle counts only messages delivered while
		// push is off.
		notices.cancelAll();
		toggle.performClick();
		assertFalse(toggle.isSelected());
		// The tap updates the application-wide push flag as well as the icon's selected state.
		assertFalse(MyApp.getInstance().isEnablePush());
		EMChatManager.getInstance().deliverMessage("guide_1");
		assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
		list.pause();
		Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", "guide_1")).setup(); // chat read

		// the cache: its size, then cleared after the confirmation
		TextView size = settings.findViewById(R.id.tv_cache_total_size);
		// The size text is filled in only after the looper runs, so the test waits for it rather
		// than reading it at once.
		idleUntil(() -> "3 M".contentEquals(size.getText()));
		settings.findViewById(R.id.clean_cache_activity_settings).performClick();
		press(dialog("确定删除本应用的所有缓存？"), DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> "0 B".contentEquals(size.getText()));
		assertFalse(cached.exists());
		// Only the folder's contents go; the cache root itself must still exist as a directory.
		assertTrue(new File(MyConfig.FILE_PATH).isDirectory());
		// With nothing left, the clean row is disabled, matching the under-8-bytes rule checked in
		// shownSize().
		assertFalse(settings.findViewById(R.id.clean_cache_activity_settings).isEnabled());

		// a newer version (2 on the backend, 1 installed) is offered with its download link
		settings.findViewById(R.id.check_update_activity_settings).performClick();
		AlertDialog offer = dialog("发现新版本1.1.0，下载更新？");
		assertEquals("可更新至1.1.0版本", text(settings, R.id.tv_activity_update_info));
		press(offer, DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The download link is derived from the image host: for a host ending in "images/", that
		// part becomes "download/sisa-1.1.0.apk".
		assertEquals(SERVER.imageHost().replace("images/", "download/sisa-1.1.0.apk"), download.getDataString());

		// A fresh instance proves that the toggle state and the update text are persisted, not
		// held by the first screen.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(again.findViewById(R.id.iv_toggle_activity_settings).isSelected());
		assertEquals("可更新至1.1.0版本", text(again, R.id.tv_activity_update_info));

		// log out: "cancel" keeps the account; "OK" tells the backend and clears everything
		settings.findViewById(R.id.bt_log_out_activity_settings).performClick();
		press(dialog("确认退出登录？"), DialogInterface.BUTTON_NEGATIVE);
		// Gives any log-out request time to run, so the next two assertions show that cancelling
		// sent nothing.
		idle(200);
		assertNotNull(MyApp.getInstance().getCurrentUser());
		assertTrue(SERVER.state().sessions.containsKey(session));
		settings.findViewById(R.id.bt_log_out_activity_settings).performClick();
		press(dialog("确认退出登录？"), DialogInterface.BUTTON_POSITIVE);
		// Confirmed log-out starts the main screen, and the settings screen finishes.
		Intent toMain = nextStarted(settings, MyMainActivity.class);
		assertTrue(settings.isFinishing());
		assertFalse(SERVER.state().sessions.containsKey(session));
		assertNull(MyApp.getInstance().getCurrentUser());
		// Local credentials are reset: the session id becomes an empty string and the user id 0.
		assertEquals("", SaveUtil.getValue("sessionid"));
		assertEquals(0, SaveUtil.getInValue("user_id"));

		// Android brings back the main screen that opened the settings (which now end)
		shadowOf(main).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
		mainController.newIntent(toMain);
		assertFalse(main.isFinishing());
		main.findViewById(R.id.my_avatar_slide_menu).performClick();
		// The drawer avatar now asks the user to log in, showing that the main screen sees the
		// logged-out state.
		dialog("您还未登录，现在去登录?");
	}

	@Test
	public void updateCheckAnswers() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// logged out: no log-out button
		assertEquals(View.GONE, settings.findViewById(R.id.bt_log_out_activity_settings).getVisibility());

		// the installed version is the newest
		synchronized (SERVER.state()) {
			// version_code 1 equals the installed version, so no update is offered.
			SERVER.state().version.version_code = 1;
		}
		settings.findViewById(R.id.check_update_activity_settings).performClick();
		press(dialog("当前版本已是最新"), DialogInterface.BUTTON_POSITIVE);
		// Being up to date leaves the update label empty.
		assertEquals("", text(settings, R.id.tv_activity_update_info));

		// a newer one declined: nothing opens, the offer is kept until that version is installed
		synchronized (SERVER.state()) {
			// Code 3 is above the installed 1, so an offer is made.
			SERVER.state().version.version_code = 3;
			SERVER.state().version.version_name = "1.2.0";
		}
		settings.findViewById(R.id.check_update_activity_settings).performClick();
		press(dialog("发现新版本1.2.0，下载更新？"), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(settings).getNextStartedActivity());
		// Declining still stores the offer: its text under "info" and the offered code under
		// "versionCode".
		SharedPreferences prefs = update();
		assertEquals("可更新至1.2.0版本", prefs.getString("info", null));
		assertEquals(3, prefs.getInt("versionCode", 0));
		// Creating the splash screen keeps the stored offer while the stored code (3) is above the
		// installed one.
		Robolectric.buildActivity(SplashActivity.class).create();
		assertEquals("可更新至1.2.0版本", update().getString("info", null));
		// Once the stored code is 1, the same as the installed one, the next splash start clears
		// the text to "".
		prefs.edit().putInt("versionCode", 1).commit();
		Robolectric.buildActivity(SplashActivity.class).create();
		assertEquals("", update().getString("info", null));

		// no network: the request fails at once and the progress dialog goes away
		network(false);
		settings.findViewById(R.id.check_update_activity_settings).performClick();
		toast("无网络检查更新失败");
		// The progress dialog shown for the check must be dismissed after the failure toast.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cacheSizesAndCleanUp() throws Exception {
		// A file two folders deep, so the size count and the cleanup must both recurse.
		File nested = new File(MyConfig.FILE_PATH, "avatar/a/b");
		write(nested, 10);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView size = settings.findViewById(R.id.tv_cache_total_size);
		View row = settings.findViewById(R.id.clean_cache_activity_settings);
		idleUntil(() -> size.getText().length() > 0);
		// "cancel" deletes nothing
		row.performClick();
		press(dialog("确定删除本应用的所有缓存？"), DialogInterface.BUTTON_NEGATIVE);
		// Time for any deletion to happen, so that the file still existing proves "cancel" deleted
		// nothing.
		idle(100);
		assertTrue(nested.exists());
		row.performClick();
		press(dialog("确定删除本应用的所有缓存？"), DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> "0 B".contentEquals(size.getText()));
		// The whole avatar tree goes, not just the file.
		assertFalse(new File(MyConfig.FILE_PATH, "avatar").exists());

		// whole units, counted through sub-folders of all three places; under 8 bytes nothing to clear
		Context app = RuntimeEnvironment.getApplication();
		// FILE_PATH is empty after the cleanup, so the 5 bytes in the files dir give "5 B", and
		// the row is disabled because 5 is under 8.
		write(new File(app.getFilesDir(), "x/y"), 5);
		assertEquals("5 B", shownSize());
		write(new File(app.getCacheDir(), "c"), 1000);
		write(nested, 42);
		// Worked total: 5 + 1000 + 42 = 1047 bytes, and whole units floor 1047 / 1024 to "1 KB";
		// rewriting the nested file replaces its 10 bytes, it does not add to them.
		assertEquals("1 KB", shownSize());
	}

	@Test
	public void logoutRefusedKeepsTheAccount() {
		login("lin@example.com", "travel88");
		synchronized (SERVER.state()) {
			// With no sessions, the backend refuses the log-out request.
			SERVER.state().sessions.clear();
		}
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.bt_log_out_activity_settings).performClick();
		press(dialog("确认退出登录？"), DialogInterface.BUTTON_POSITIVE);
		toast("安全退出失败");
		// On refusal, nothing local is cleared: the user, the session id and the screen all stay.
		assertEquals("林小姐", MyApp.getInstance().getCurrentUser().getUser_name());
		assertFalse(SaveUtil.getValue("sessionid").isEmpty());
		assertFalse(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	// ---- the profile ----

	@Test
	public void profileFromTheDrawer() throws Exception {
		login("13800138000", "sisa123");
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.my_avatar_slide_menu).performClick();
		Intent toInfo = nextStarted(main, MyInfoActivity.class);
		MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, toInfo).setup().get();
		assertEquals("旅行者小王", text(info, R.id.tv_nick_my_info));
		assertEquals("男", text(info, R.id.tv_sex));
		assertEquals("13800138000", text(info, R.id.tv_actitivy_my_info_phone));
		assertEquals("未绑定", text(info, R.id.tv_email_address));
		ImageView avatar = info.findViewById(R.id.civ_avatar_my_info);
		// Waits for the portrait to load, recognised by its 96 px width.
		idleUntil(() -> bitmap(avatar) != null && bitmap(avatar).getWidth() == 96);

		// the nickname: an empty one is refused, a long one cut to 10 characters
		info.findViewById(R.id.my_nick_activity_my_info).performClick();
		Intent toNick = nextStarted(info, SettingInfoActivity.class);
		SettingInfoActivity nick = Robolectric.buildActivity(SettingInfoActivity.class, toNick).setup().get();
		EditText name = nick.findViewById(R.id.et_nickname_setting_nickname_activity);
		assertEquals("旅行者小王", name.getText().toString());
		name.setText("");
		rightButton(nick.findViewById(R.id.tb_title_setting_nickname_activity)).performClick();
		toast("内容不能为空!");
		// This nickname is 13 characters; the saved one keeps the first 10.
		name.setText("小王同学去冲绳看海和首里城");
		rightButton(nick.findViewById(R.id.tb_title_setting_nickname_activity)).performClick();
		toast("修改信息成功");
		assertTrue(nick.isFinishing());
		assertEquals("小王同学去冲绳看海和", user(1).name);
		// receiveResult passes the nickname screen's result intent to the profile's
		// onActivityResult, which refreshes the label.
		shadowOf(info).receiveResult(toNick, Activity.RESULT_OK, shadowOf(nick).getResultIntent());
		assertEquals("小王同学去冲绳看海和", text(info, R.id.tv_nick_my_info));

		// the email: a bad address and a wrong code get the screens' messages
		info.findViewById(R.id.my_email_activity_my_info).performClick();
		Intent toEmail = nextStarted(info, SettingInfoActivity.class);
		SettingInfoActivity email = Robolectric.buildActivity(SettingInfoActivity.class, toEmail).setup().get();
		// The email screen reuses the nickname screen's EditText id.
		EditText address = email.findViewById(R.id.et_nickname_setting_nickname_activity);
		// The domain has no dot, so the address is refused before any request is made.
		address.setText("wang@example");
		email.findViewById(R.id.bt_email_submit).performClick();
		toast("请输入有效的邮箱地址");
		address.setText("wang@example.com");
		email.findViewById(R.id.bt_email_submit).performClick();
		toast("发送验证码成功");
		Intent toCode = nextStarted(email, SettingEmailActivity.class);
		SettingEmailActivity code = Robolectric.buildActivity(SettingEmailActivity.class, toCode).setup().get();
		assertEquals("wang@example.com", text(code, R.id.tv_emailaddress_activity_email));
		// The code the backend generated for this address, so the test can type both a wrong and
		// the right one.
		String sent = SERVER.lastValidationCode("wang@example.com");
		EditText vcode = code.findViewById(R.id.et_email_vcode);
		// The wrong code always differs from the sent one: 111111 if 000000 was sent, otherwise
		// 000000.
		vcode.setText(sent.equals("000000") ? "111111" : "000000");
		code.findViewById(R.id.bt_activity_email).performClick();
		toast("绑定失败:验证码错误!");
		// A failed bind leaves the backend's email empty.
		assertEquals("", user(1).email);
		vcode.setText(sent);
		code.findViewById(R.id.bt_activity_email).performClick();
		toast("绑定成功");
		assertEquals("wang@example.com", user(1).email);
		// Results are chained by hand: the code screen's OK finishes the email screen, whose OK
		// refreshes the profile.
		shadowOf(email).receiveResult(toCode, Activity.RESULT_OK, null);
		assertTrue(email.isFinishing());
		shadowOf(info).receiveResult(toEmail, Activity.RESULT_OK, null);
		assertEquals("wang@example.com", text(info, R.id.tv_email_address));
		// Once an email is bound, the email row has no click listener, so the address cannot be
		// changed from here.
		assertFalse(info.findViewById(R.id.my_email_activity_my_info).hasOnClickListeners());

		// the portrait from the album: crop, upload, save; shown on the profile and in the drawer
		info.findViewById(R.id.my_avatar_activity_my_info).performClick();
		choose("从手机相册选择");
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Makes the content URI readable, so the app decodes a 600x400 PNG in the profile colour.
		shadowOf(info.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(600, 400)));
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		crop(info);
		// The first upload on this backend is stored as "upload/1.jpg", and the user's portrait is
		// set to that path.
		assertEquals("upload/1.jpg", user(1).portrait);
		Bitmap uploaded = uploaded("upload/1.jpg");
		// The crop is square even though the source is 600x400.
		assertEquals(uploaded.getWidth(), uploaded.getHeight());
		// JPEG is lossy, so the centre pixel is compared with a per-channel tolerance rather than
		// exactly.
		assertTrue(near(PORTRAIT_COLOUR, uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2)));
		// The app stores the full URL, which is the image host followed by the backend's relative
		// path.
		assertEquals(SERVER.imageHost() + "upload/1.jpg", MyApp.getInstance().getCurrentUser().getUser_portrait());

		// Waits for the avatar to reload at the uploaded width instead of the earlier 96 px.
		idleUntil(() -> bitmap(avatar) != null && bitmap(avatar).getWidth() == uploaded.getWidth());
		assertEquals(PORTRAIT_COLOUR, centre(bitmap(avatar)));
		info.onBackPressed();
		assertTrue(info.isFinishing());
		// The profile's own result code goes back to the main screen, whose drawer avatar then
		// shows the new portrait.
		shadowOf(main).receiveResult(toInfo, shadowOf(info).getResultCode(), null);
		Bitmap drawer = bitmap(main.findViewById(R.id.my_avatar_slide_menu));
		assertEquals(uploaded.getWidth(), drawer.getWidth());
		assertEquals(PORTRAIT_COLOUR, centre(drawer));
	}

	@Test
	public void cropAndUpload() throws Exception {
		login("lin@example.com", "travel88");
		MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertEquals("女", text(info, R.id.tv_sex));
		assertEquals("未绑定", text(info, R.id.tv_actitivy_my_info_phone));
		// As after binding above, this account's email row has no click listener.
		assertFalse(info.findViewById(R.id.my_email_activity_my_info).hasOnClickListeners());

		// the camera hands back its picture; the crop is the framed square, at most 300 px
		info.findViewById(R.id.my_avatar_activity_my_info).performClick();
		choose("拍照");
		Intent camera = shadowOf(info).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		byte[] bytes = png(800, 600);
		Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The camera result carries an 800x600 bitmap in the "data" extra instead of a URI.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Intent toClip = nextStarted(info, ClipPictureActivity.class);
		ClipPictureActivity clip = Robolectric.buildActivity(ClipPictureActivity.class, toClip).setup().get();
		idle(100);

		// the upload fails without network: a message, the screen stays, nothing changes
		network(false);
		clip.findViewById(R.id.tv_clip_activity_clip_picture).performClick();
		toast("头像上传失败,请检查网络连接!");
		assertFalse(clip.isFinishing());
		// The failed upload leaves the backend portrait at its original value.
		assertEquals("user_2.png", user(2).portrait);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		network(true);
		clip.findViewById(R.id.tv_clip_activity_clip_picture).performClick();
		idleUntil(clip::isFinishing);
		Bitmap uploaded = uploaded("upload/1.jpg");
		// The 800x600 photo becomes a 300x300 upload, the size limit stated above.
		assertEquals(300, uploaded.getWidth());
		assertEquals(300, uploaded.getHeight());
		// The offline attempt stored nothing, so this first successful upload is again
		// "upload/1.jpg".
		assertEquals("upload/1.jpg", user(2).portrait);

		// "cancel" on the crop screen leaves without a result
		info.findViewById(R.id.my_avatar_activity_my_info).performClick();
		choose("从手机相册选择");
		Intent pick = shadowOf(info).getNextStartedActivity();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(200, 200));
		}
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent toClip2 = nextStarted(info, ClipPictureActivity.class);
		// For a file URI the crop screen receives the plain file path in the "path" extra.
		assertEquals(file.getPath(), toClip2.getStringExtra("path"));
		ClipPictureActivity clip2 = Robolectric.buildActivity(ClipPictureActivity.class, toClip2).setup().get();
		idle(100);
		// the session ended elsewhere: the picture goes up, the profile is refused; it says so and
		// the portrait stays
		String portrait = MyApp.getInstance().getCurrentUser().getUser_portrait();
		// The owner is kept so the session can be put back after the refusal.
		Integer owner = SERVER.state().sessions.remove(SaveUtil.getValue("sessionid"));
		clip2.findViewById(R.id.tv_clip_activity_clip_picture).performClick();
		toast("修改信息失败");
		assertFalse(clip2.isFinishing());
		assertEquals(portrait, MyApp.getInstance().getCurrentUser().getUser_portrait());
		assertEquals("upload/1.jpg", user(2).portrait);
		// The session is restored so the cancel step below runs with a valid login.
		SERVER.state().sessions.put(SaveUtil.getValue("sessionid"), owner);
		clip2.findViewById(R.id.tv_cancel_activity_clip_picture).performClick();
		assertTrue(clip2.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(clip2).getResultCode());
		// Two uploads reached the backend: the camera crop and the refused profile change, whose
		// picture still went up; the offline attempt never arrived.
		assertEquals(2, SERVER.state().uploadCount);

		// a picture gone by the time it is cropped: it says so and leaves
		assertTrue(file.delete());
		info.findViewById(R.id.my_avatar_activity_my_info).performClick();
		choose("从手机相册选择");
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ClipPictureActivity clip3 = openNext(info, ClipPictureActivity.class);
		toast("图片读取失败");
		assertTrue(clip3.isFinishing());
	}

	// ---- local information ----

	@Test
	public void localInformation() {
		// Local information needs no login.
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.localdetail).performClick();
		LocalInfoListActivity list = openNext(main, LocalInfoListActivity.class);
		ListView spots = listOf(list, Sceni_spotFragment.class);
		ListView shops = listOf(list, Department_storeFragment.class);
		// All four fragments must have their views and two rows each before the names are
		// compared.
		idleUntil(() -> spots.getCount() == 2 && shops.getCount() == 2 && listOf(list, HotelFragment.class).getCount() == 2
				&& listOf(list, LialiFragment.class).getCount() == 2);
		assertEquals("首里城 美丽海水族馆", names(spots));
		assertEquals("国际通商店街 雪盐专卖店", names(shops));
		assertEquals("海景度假酒店 那霸港湾酒店", names(listOf(list, HotelFragment.class)));
		assertEquals("冲绳面老店 海葡萄料理屋", names(listOf(list, LialiFragment.class)));

		// pull to refresh brings a new entry in, without repeating the others
		State.LocalInfo added = new State.LocalInfo();
		added.id = 19;
		// Type 1 is the type shown in the scenic-spot list, where the new entry appears after the
		// refresh.
		added.type = 1;
		added.name = "万座毛";
		added.location = "恩纳村";
		added.introduction = "象鼻形的海崖。";
		added.image = "local_11.png";
		synchronized (SERVER.state()) {
			SERVER.state().local_information.add(added);
		}
		// Pull-to-refresh is triggered on the list's parent view.
		pull((ViewGroup) spots.getParent());
		idleUntil(() -> spots.getCount() == 3);
		// The new entry is appended, and the two existing rows are not repeated.
		assertEquals("首里城 美丽海水族馆 万座毛", names(spots));

		// tabs: a tap on the selected one keeps it the only one selected
		ViewPager pager = list.findViewById(R.id.viewPager);
		list.findViewById(R.id.department_store).performClick();
		list.findViewById(R.id.department_store).performClick();
		// Two taps on the same tab leave the pager at index 1.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(list.findViewById(R.id.department_store).isSelected());
		assertFalse(list.findViewById(R.id.scenic_spot).isSelected());

		// a row opens its detail with its talks and pictures
		shops.getChildAt(1).performClick();
		LocalInfoDetailActivity detail = openNext(list, LocalInfoDetailActivity.class);
		ListView talks = detail.findViewById(R.id.lv_activity_activity_localinfo_detail);
		// Three items load; the talks read below are at adapter positions 1 and 2, built with
		// different row layouts.
		idleUntil(() -> talks.getCount() == 3);
		assertEquals("雪盐专卖店", text(detail, R.id.item_name_place));
		assertEquals("那霸市松尾", text(detail, R.id.item_location_place));
		assertEquals("宫古岛雪盐的专卖店，有盐味冰淇淋和各种盐制品。", text(detail, R.id.item_formation_place));
		ImageView header = detail.findViewById(R.id.image_item_choose_place);
		// Waits until the header picture has loaded at its 320 px width.
		idleUntil(() -> bitmap(header) != null && bitmap(header).getWidth() == 320);
		View first = talks.getAdapter().getView(1, null, talks);
		View second = talks.getAdapter().getView(2, null, talks);
		assertEquals("盐味冰淇淋可以撒不同口味的盐。", ((TextView) first.findViewById(R.id.tv_content_item_talk_2)).getText().toString());
		assertEquals("店里的盐可以免费试尝。", ((TextView) second.findViewById(R.id.tv_content_item_talk_1)).getText().toString());

		// a picture opens full screen, at that picture; a swipe moves to the other one
		first.findViewById(R.id.imv2_item_talk_2).performClick();
		Intent look = nextStarted(detail, PictureLookActivity.class);
		PictureLookActivity pictures = Robolectric.buildActivity(PictureLookActivity.class, look).setup().get();
		ViewPager viewer = pictures.findViewById(R.id.vp_activity_picture_look);
		LinearLayout dots = pictures.findViewById(R.id.point_layout_activity_picture_look);
		assertEquals(2, viewer.getAdapter().getCount());
		assertEquals(1, viewer.getCurrentItem());
		assertEquals(2, dots.getChildCount());
		assertTrue(dots.getChildAt(1).isSelected());
		viewer.setCurrentItem(0);
		// Time for the page-change callback to move the selection to dot 0.
		idle(500);
		assertTrue(dots.getChildAt(0).isSelected());
		assertFalse(dots.getChildAt(1).isSelected());
	}

	@Test
	public void localInformationWithoutNetwork() {
		network(false);
		// Built while offline: it shows the failure toast and leaves the list empty until a
		// refresh.
		LocalInfoListActivity list = Robolectric.buildActivity(LocalInfoListActivity.class).setup().get();
		toast("当地情报获取失败");
		assertEquals(0, listOf(list, Sceni_spotFragment.class).getCount());
		network(true);
		ListView spots = listOf(list, Sceni_spotFragment.class);
		pull((ViewGroup) spots.getParent());
		idleUntil(() -> spots.getCount() == 2);

		network(false);
		// The list is filled, but with the network off the detail request fails and the detail
		// screen shows its own toast.
		spots.getChildAt(0).performClick();
		openNext(list, LocalInfoDetailActivity.class);
		toast("获取当地情报详情失败");
	}

	// ---- helpers ----

	private static Bitmap uploaded(String uri) {
		// The uploaded bytes are read under the state lock; the assertions and the decoding happen
		// outside it.
		byte[] jpeg;
		synchronized (SERVER.state()) {
			jpeg = SERVER.state().uploads.get(uri);
		}
		assertNotNull(jpeg);
		// Checks the JPEG start marker (FF D8) through its second byte, so a non-JPEG upload fails
		// here and not in decoding.
		assertEquals(0xd8, jpeg[1] & 0xff);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private static State.User user(int id) {
		// Reads under the same lock that the tests use when they change the backend state.
		synchronized (SERVER.state()) {
			return SERVER.state().user(id);
		}
	}

	private static SharedPreferences update() {
		// The preferences file that holds the update offer's "info" text and "versionCode".
		return RuntimeEnvironment.getApplication().getSharedPreferences("update_info", Context.MODE_PRIVATE);
	}

	/** the cache size a new settings screen shows */
	private static String shownSize() {
		// A fresh screen recomputes the size from disk, so each call reflects the files written
		// just before it.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView size = s.findViewById(R.id.tv_cache_total_size);
		idleUntil(() -> size.getText().length() > 0);
		boolean enabled = s.findViewById(R.id.clean_cache_activity_settings).isEnabled();
		// The clean row is enabled unless the text is "0 B" to "7 B", so "5 B" disables it and "1
		// KB" enables it.
		assertEquals(!size.getText().toString().matches("[0-7] B"), enabled);
		return size.getText().toString();
	}

	private static void write(File file, int bytes) throws IOException {
		// Creates the missing parent folders so that nested paths can be written.
		file.getParentFile().mkdirs();
		// Overwrites any existing file with exactly the given number of zero bytes, so a rewrite
		// replaces the old size.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[bytes]);
		}
	}

	private static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A single solid colour, so any crop or scale keeps that colour at the centre.
		b.eraseColor(PORTRAIT_COLOUR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the decoded source holds the exact colour.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static boolean near(int a, int b) {
		// Each RGB channel must be within 11 of the other; alpha is ignored.
		return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 12;
	}

	private static int centre(Bitmap b) {
		// Integer division picks the centre pixel, for example (150, 150) in a 300x300 bitmap.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static Bitmap bitmap(ImageView view) {
		// Returns null for a missing drawable or one that is not a BitmapDrawable, so the waiting
		// predicates stay false until a real bitmap is set.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static ListView listOf(LocalInfoListActivity a, Class<? extends Fragment> type) {
		// Waits because the pager creates the fragments and their views only after the activity
		// has been set up.
		idleUntil(() -> find(a, type) != null && find(a, type).getView() != null);
		return find(a, type).getView().findViewById(R.id.lv_localinfo);
	}

	private static Fragment find(LocalInfoListActivity a, Class<? extends Fragment> type) {
		// Returns the first fragment of the type; a null entry in the list fails isInstance and is
		// skipped, and null is returned when none match.
		List<Fragment> all = a.getSupportFragmentManager().getFragments();
		for (Fragment f : all)
			if (type.isInstance(f))
				return f;
		return null;
	}

	private static String names(ListView lv) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			// Rows are built through the adapter, so every item is counted even if it is not laid
			// out on screen.
			View row = lv.getAdapter().getView(i, null, lv);
			// The names are joined with single spaces, with no leading space before the first one.
			s.append(i == 0 ? "" : " ").append(((TextView) row.findViewById(R.id.tv_name_item_localinfo)).getText());
		}
		return s.toString();
	}
}
