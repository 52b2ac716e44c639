package com.zalrevan.sisa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.ui.SplashActivity;
import com.zalrevan.sisa.util.PasswordUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test (the default test run leaves this class out):
 * {@code mvn -q test -Dtest=StartApp}. It starts the backend replacement on loopback, points the
 * app at it and launches SplashActivity as Android does, then prints the screen it reached and
 * saves a picture of it to target/screen.png. With -Dsisa.account and -Dsisa.password it first
 * saves that account as a finished log-in does, so that the start logs in by itself.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		String account = System.getProperty("sisa.account");
		if (account != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("Account", Context.MODE_PRIVATE).edit()
					.putString("Email", account)
					.putString("Password", PasswordUtil.getEncryptedPassword(System.getProperty("sisa.password", "")))
					.commit();
		}
		System.out.println("Backend replacement: " + SERVER.baseUrl());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MyMainActivity main = openNext(splash, MyMainActivity.class);
		idle(1000);
		System.out.println("Reached screen: " + main.getClass().getSimpleName()
				+ (MyApp.getInstance().getCurrentUser() == null ? " (logged out)"
						: " (logged in as " + MyApp.getInstance().getCurrentUser().getUser_name() + ")"));
		File png = new File("target/screen.png");
		save(main, png);
		System.out.println("Picture of it: " + png.getAbsolutePath());
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
