/*
 * Runs the settings screen, where a single onClick routes each tap by comparing view identity. The
 * push toggle is saved in the "Settings" preferences and passed to the chat SDK model and MyApp. A
 * version check asks the server and caches the resulting message under "update_info", and
 * initViews shows that message later. Cache size is measured and cleared across the same three
 * directories, in the background through AsyncUtil: onDoInBackground does the file work and
 * onFinished updates the views. Logout runs in stages: server logout, then chat SDK logout, then
 * local cleanup and a return to MyMainActivity. httpUtil is created lazily and shared by logout
 * and the version check.
 */
package com.zalrevan.sisa.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.applib.controller.HXSDKHelper;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.util.AsyncUtil;
import com.zalrevan.sisa.util.DataCleanUtil;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.TitleBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	public static int resultFinish = 6;
	private FrameLayout checkUpdate, cleanCache;
	private TextView tv_activity_update_info;
	private TextView tv_cache_total_size;
	private Button log_out;
	/**
	 * @Fields toggle : 接收推送通知开关
	 */
	private ImageView toggle;
	/**
	 * Created on first use by confirmLogout or checkVersion and reused after that.
	 */
	private HttpUtil httpUtil;
	

	@Override
	public int getLayoutId() {

		return R.layout.activity_settings;
	}

	@Override
	public void initViews() {
		toggle = (ImageView) findViewById(R.id.iv_toggle_activity_settings);
		tv_cache_total_size = (TextView) findViewById(R.id.tv_cache_total_size);

		toggle.setOnClickListener(this);

		// 读取设置
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		// Defaults to selected (notifications on) when the preference has never been written.
		toggle.setSelected(settings.getBoolean("ReceiveNotify", true));
		// 系统更新设置
		checkUpdate = (FrameLayout) findViewById(R.id.check_update_activity_settings);
		cleanCache = (FrameLayout) findViewById(R.id.clean_cache_activity_settings);
		// 更新信息
		tv_activity_update_info = (TextView) findViewById(R.id.tv_activity_update_info);
		
		// Shows the update message cached by the last checkVersion that found a new version, or an
		// empty string if none was stored.
		tv_activity_update_info.setText(context.getSharedPreferences("update_info",
				MODE_PRIVATE).getString("info", ""));
		
		checkUpdate.setOnClickListener(this);
		
		
		cleanCache.setOnClickListener(this);
		log_out = (Button) findViewById(R.id.bt_log_out_activity_settings);
		// With no logged-in user the logout button is hidden and never gets a listener.
		if (MyApp.getInstance().getCurrentUser()==null) {
			log_out.setVisibility(View.GONE);
		}else
		{
			log_out.setOnClickListener(this);
		}
		
		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_settings);
		title.setLeftText(this.getResources().getString(R.string.back));
		title.setLeftImage(R.drawable.icon_back_white);
		title.setTitleText(getResources().getString(R.string.setting));
		title.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Separate if-checks on view identity; each clickable view matches at most one branch.
		if (v==log_out) {
			logOut();
		}
		if (v == checkUpdate) {
			checkVersion();
		}
		if (v == cleanCache) {
			cleanCache();
		}
		if (v == toggle) {
			setToggle();
		}
	}

	/**
	 * @Function setToggle
	 * @Description 推送开关
	 * @return void
	 */
	private void setToggle() {
		// Flips the selected state first, so every step below uses the new value.
		if (toggle.isSelected()) {
			toggle.setSelected(false);
		} else {
			toggle.setSelected(true);
		}
		SharedPreferences.Editor editor = getSharedPreferences("Settings",
				MODE_PRIVATE).edit();
		// commit writes synchronously, so the preference is saved before the SDK and MyApp are
		// updated.
		editor.putBoolean("ReceiveNotify", toggle.isSelected()).commit();

		// 设置环信SDK消息推送
		HXSDKHelper.getInstance().getModel()
				.setSettingMsgNotification(toggle.isSelected());
		MyApp.getInstance().setEnablePush(toggle.isSelected());

	}

	/**
	 * @Function logOut
	 * @Description 退出登录
	 * @return void
	 */
	private void logOut() {
		DialogUtil.createConfirmDialog(context, "提醒", "确认退出登录？", "确定", "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						confirmLogout();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * @Function confirmLogout
	 * @Description 确定退出登录
	 * @return void
	 */
	private void confirmLogout() {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在退出...");
		progressDialog.show();
		progressDialog.setCancelable(false);
		if (httpUtil == null) {
			httpUtil = new HttpUtil(context);
		}
		MyApp.getInstance().getCurrentUser();

		// Sends the saved user id, session id and the push token so the server can end the
		// session.
		httpUtil.Logout(SaveUtil.getInValue("user_id"),
				SaveUtil.getValue("sessionid"), HttpBase.push_token,
				new HttpBase.JsonObjectListener() {

					@Override
					public void OnSuccess(JSONObject json) {
						// 退出环信聊天
						MyApp.getInstance().logout(true, new EMCallBack() {
							@Override
							public void onSuccess() {
								Intent intent = new Intent(context,
										MyMainActivity.class);
								// Preferences are cleaned and the current user set to null before
								// MyMainActivity starts, so the next screen sees a logged-out
								// state.
								DataCleanUtil
										.cleanSharedPreference(SettingsActivity.this);
								MyApp.getInstance().setUser(null);
								progressDialog.dismiss();
								startActivity(intent);
								finish();
							}

							@Override
							public void onProgress(int progress, String status) {
							}

							@Override
							public void onError(int code, String message) {
								// On chat logout failure the dialog closes but the screen stays,
								// with the server session already ended.
								showToast("退出登录失败" + message);
								progressDialog.dismiss();
							}
						});
					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						progressDialog.dismiss();
						showToast("安全退出失败");
					}
				});

	}

	@Override
	public void setupView(Bundle bundle) {
		AsyncUtil.execute(new AsyncUtil.CallBack() {
			// Kept as a field of the callback so the value computed in onDoInBackground is visible
			// in onFinished.
			long size = 0L;
			@Override
			public void onPrepare() {

			}

			@Override
			public void onFinished() {

				// Integer division truncates, so the largest whole unit wins. For example,
				// 3,500,000 bytes gives 3,500,000/1024 = 3417, and 3417/1024 = 3, shown as "3 M".
				// 5,000 bytes gives "4 KB", and 700 bytes gives "700 B".
				if (size / 1024 / 1024 > 0) {
					tv_cache_total_size.setText((size / 1024 / 1024) + " M");
				} else {
					if (size / 1024 > 0) {
						tv_cache_total_size.setText((size / 1024) + " KB");
					} else {
						tv_cache_total_size.setText((size) + " B");
					}

				}
				// A total under 8 bytes counts as nothing to clean, so the cleanup row is
				// disabled.
				if (size < 8) {
					cleanCache.setEnabled(false);
				}
			}

			@Override
			public void onDoInBackground() {
				 size = getCacheTotalSize();
			}
		});

	}

	private void cleanCache() {
		DialogUtil
				.createConfirmDialog(context, "提示",
						"确定删除本应用的所有缓存？", "确定", "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AsyncUtil.execute(new AsyncUtil.CallBack() {
									long size = 0L;

									@Override
									public void onPrepare() {

									}

									@Override
									public void onFinished() {
										if (size / 1024 / 1024 > 0) {
											tv_cache_total_size.setText((size/ 1024 / 1024) + " M");
										} else {
											if (size / 1024 > 0) {
												tv_cache_total_size.setText((size/ 1024)+ " KB");
											} else {
												tv_cache_total_size.setText((size)+ " B");
											}
										}
										// The app directory was deleted in the background, so it
										// is recreated here for later writes to
										// MyConfig.FILE_PATH.
										File appDir=new  File(MyConfig.FILE_PATH);
										if (size < 8) {
											cleanCache.setEnabled(false);
										}
										if (!appDir.exists()) {
											appDir.mkdirs();
										}
									}

									@Override
									public void onDoInBackground() {
										// Deletes first and then re-measures, so the displayed
										// size is what remains after cleaning rather than zero by
										// assumption.
										cleanAllCache();
										size = getCacheTotalSize();
									}

								});
								
							}

						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}
	private void checkVersion() {
		if (httpUtil == null) {
			httpUtil = new HttpUtil(context);
		}
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在检查新版本...");
		progressDialog.show();
		httpUtil.CheckVersion(MyApp.getInstance().getVersionCode(),
				new HttpBase.JsonObjectListener() {
					
					@Override
					public void OnSuccess(final JSONObject json) {
						try {
							// Only has_new == 1 offers an update; any other value shows the
							// "already latest" dialog.
							if (json.getInt("has_new") == 1) {
								String msg = "可更新至" + json.getString("version_name") + "版本";
								tv_activity_update_info.setText(msg);
								// isNull is true for both a missing key and a JSON null, so in
								// either case version code 0 is stored.
								int versioncode=0;
								if (!json.isNull("version_code")) {
									versioncode=json.getInt("version_code");
								}
								
								
								// The message and version code are saved in two separate commits
								// under "update_info"; initViews shows the message on the next
								// visit.
								context.getSharedPreferences("update_info",
										MODE_PRIVATE).edit().putString("info", msg)
										.commit();
								context.getSharedPreferences("update_info",
										MODE_PRIVATE).edit().putInt("versionCode", versioncode)
										.commit();

								DialogUtil
										.createConfirmDialog(
												context,
												"提示",
												"发现新版本"
														+ json.getString("version_name")
														+ "，下载更新？",
												"确定",
												"取消",
												new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														Intent intent = new Intent();
														intent.setAction(Intent.ACTION_VIEW);
														Uri content_url = null;
														try {
															// json is final and read again when the user
															// confirms; a missing apk_url leaves content_url
															// null.
															content_url = Uri.parse(json.getString("apk_url"));
														} catch (JSONException e) {
															e.printStackTrace();
														}
														intent.setData(content_url);
														startActivity(intent);
														dialog.dismiss();
													}
												},
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).show();
								
							
							} else {
								DialogUtil
										.createMessageDialog(
												context,
												"提示",
												"当前版本已是最新",
												"好的",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).show();
							}

						} catch (JSONException e) {
							// The finally block dismisses the progress dialog on both the normal
							// path and a JSONException.
							e.printStackTrace();
						}finally
						{
							progressDialog.dismiss();
						}
					}
					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						progressDialog.dismiss();
						showToast(reason.getMsg() + "检查更新失败");
					}
				});
	}

	/**
	 * Sums the app cache dir, MyConfig.FILE_PATH and the internal files dir, which are the same
	 * three locations cleanAllCache deletes.
	 */
	private long getCacheTotalSize() {
		long size = 0;
		File cacheDir = getCacheDir();
		size += getFileSize(cacheDir);
 		File dir=new File(MyConfig.FILE_PATH);
 		size += getFileSize(dir);
 		dir=getFilesDir();
		size += getFileSize(dir);
	
		return size;
	}

	/**
	 * Recurses through directories adding file lengths; a path that is neither a file nor a
	 * directory, such as one that does not exist, adds 0.
	 */
	private long getFileSize(File file) {
		long size = 0;
		if (file.isFile()) {
			size += file.length();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	/**
	 * Clears the same three locations that getCacheTotalSize measures, so the re-measured size
	 * covers exactly what was targeted.
	 */
	private void cleanAllCache() {
		File cacheDir = getCacheDir();
		DataCleanUtil.deleteFileTree(cacheDir);
		File appDir=new  File(MyConfig.FILE_PATH);
		DataCleanUtil.deleteFileTree(appDir);
		DataCleanUtil.deleteFileTree(getFilesDir());
	}
}
