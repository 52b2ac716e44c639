/*
 * Shows a running service order on a Google map, with the user's position and the guide's position
 * drawn as round avatar markers, plus a live count of time since the order's service start.
 * onCreate sets up the map and a fused location client, then initViews fetches the order details,
 * after which initial() binds the guide's name and avatar, registers the receiver that ends the
 * screen, and reads the start time. Each location fix goes to onLocationChanged, which starts the
 * counter, moves the camera, fetches the guide's position to redraw both markers, and reports the
 * user's own position. The counter fields are static, so every instance shares them; onDestroy and
 * the finish broadcast reset them.
 */
package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.DisplayUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.TitleBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class MapChatActivity extends FragmentActivity implements OnMapReadyCallback, 
	GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
	
	private GoogleMap aMap;
	public Context context;
	private TitleBar tb_title;
	public HttpUtil httpUtil;
	private CircleImageView avatar;
	private UiSettings uiSetting;
	private FinishReceiver finishReceiver;
	// Read once, when the activity object is built; onLocationChanged writes each fix into this
	// object, and the markers and camera read their position from it.
	private User user = MyApp.getInstance().getCurrentUser();
	// Static so the static handler can write to it; it stays null until initial() binds it, and
	// while it is null the handler skips the update and onLocationChanged does not start the
	// counter.
	private static TextView tv_total_service_time;
	private TextView tv_nick_name, Error_tv;
	private Schedule schedule;
	// True until the first guide-position request has finished, whether it worked or not. While
	// true, failures show toasts and the first fix zooms to level 15 and places the user's marker.
	private boolean isFirstIn = true;
	private Bitmap myAvatar = null, guiderAvatar = null;
	// Seconds elapsed since order_start_time, recomputed on each tick. initial() treats zero as
	// meaning the start time has not been read yet.
	private static Long total_service_time = 0L;
	private static Long order_start_time = 0L;
	private static boolean is_service_start = false;
	// Reposts itself before sending the tick, so one post from onLocationChanged keeps a
	// one-second loop going until removeCallbacks stops it.
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(this, 1000); //每秒刷新一次已服务时长
			handler.sendEmptyMessage(1);
			
		}
	};
	
	
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Elapsed time is measured from the order's start time, not from when this screen
				// opened. So reopening the screen continues the count instead of starting from
				// zero.
				total_service_time = ((System.currentTimeMillis() - order_start_time) / 1000);
				if (tv_total_service_time != null) {
					// Hours are not padded, but minutes and seconds get a leading zero below 10.
					// For example, 3725 seconds gives 1 hour, 3725 % 3600 / 60 = 2 shown as "02",
					// and 3725 % 60 = 5 shown as "05".
					tv_total_service_time.setText(
							total_service_time / (60 * 60) + "小时" + ((total_service_time % (60*60)/60) > 9 ? total_service_time % (60*60)/60 : "0" + (total_service_time % (60*60)/60)) + 
							"分钟" + ((total_service_time % 60) > 9 ? (total_service_time % 60) : "0" + (total_service_time % 60)) + "秒");
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		setContentView(R.layout.activity_maps);
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
        mapFragment.getMapAsync(this);
		
		context = this;
		// Only the location API is added. onConnected starts location updates once onResume or
		// onRestart has connected the client, and onConnectionFailed switches the screen to the
		// error text.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).build();
		// Runs after context is set, because the dialog it may show is built with that field.
		openGPSSettings();
		initViews();
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		aMap = googleMap;

		UiSettings uiSettings = aMap.getUiSettings();
		// initial() turns zoom controls on later, when it finds the map already ready.
		uiSettings.setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
		uiSettings.setZoomControlsEnabled(false);
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Either location permission is enough to turn on the blue my-location layer.
            aMap.setMyLocationEnabled(true);
		}
	}

	public void initViews() {
		Error_tv = (TextView) findViewById(R.id.google_error);
		// createProgressBar also sets rootContainer, which the callbacks below use to remove the
		// spinner.
		progressBar = createProgressBar(context, null, 0);
		progressBar.setVisibility(View.VISIBLE);
		httpUtil = new HttpUtil(MapChatActivity.this);
		schedule = (Schedule) getIntent().getSerializableExtra("schedule");
		tv_nick_name = (TextView) findViewById(R.id.tv_activity_map_tv_nick_name);
		tb_title = (TitleBar) findViewById(R.id.tb_activity_map);
        tb_title.setLeftImage(R.drawable.icon_back_white);
        tb_title.setLeftText("订单");
        tb_title.setTitleText("服务进行中");
        tb_title.setRightImage(R.drawable.icon_message_white);
		tb_title.setRightButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MessageActivity.class);
				startActivity(intent);
			}
		});
		
		
		// The order is fetched again from the server, and the fetched copy replaces the one passed
		// in the intent before initial() reads it. A missing user, a missing order, or a guide id
		// of 0 goes straight to the dialog that closes the screen.
		if (user != null && schedule != null && schedule.getGuide_id() != 0) {
			httpUtil.GetScheduleInfo(SaveUtil.getInValue("user_id"), 
					SaveUtil.getValue("sessionid"), schedule.getSchedule_id(), 
					new HttpListener.OnEntityConnectListener<Schedule>() {

						@Override
						public void OnSuccess(Schedule entity) {
							rootContainer.removeView(progressBar);
							schedule = entity;
							initial();
						}

						@Override
						public void OnFailure(HttpBase.ErrorCode reason) {
							rootContainer.removeView(progressBar);
							Dialog dialog = DialogUtil.createMessageDialog(context, "提示", "获取订单详情失败，请重试", 
									"好的", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											
											rootContainer.removeView(progressBar);
											finish();
										}
									});
							// Not cancelable, so the only way out is the button, and the button
							// finishes the activity.
							dialog.setCancelable(false);
							dialog.show();
						}
			});
		} else {
			Dialog dialog = DialogUtil.createMessageDialog(context, "提示", "获取订单失败，请重试", 
					"好的", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							rootContainer.removeView(progressBar);
							finish();
						}
			});
			dialog.setCancelable(false);
			dialog.show();
		}
		tb_title.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MapChatActivity.this.onBackPressed();
			}
		});
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping location delivery here pairs with reconnecting in onRestart and onResume.
		mGoogleApiClient.disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (finishReceiver != null) {
			context.unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
		// The timer is this screen's: it stops with it, and the next screen starts its own.
		handler.removeCallbacks(runnable);
		is_service_start = false;
		total_service_time = 0L;
		// Clearing the static view reference keeps the handler from writing to a destroyed layout.
		tv_total_service_time = null;
	}

	private void initial() {
		
		finishReceiver = new FinishReceiver();
		// Only a broadcast with exactly this action string reaches FinishReceiver. It is
		// registered once the order details have loaded and unregistered in onDestroy.
		context.registerReceiver(finishReceiver, new IntentFilter("com.gemo.mintourc.ui.MapActivity.Finished"));
		
		avatar = (CircleImageView)findViewById(R.id.activity_map_civ_avatar);
		String guide_avatarURL = schedule.getGuide_portrait();
		String guideNick = schedule.getGuide_name();
		Picasso.with(context).load(guide_avatarURL).error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar).into(avatar);
		if (guideNick != null) {
			tv_nick_name.setText(guideNick);
		}
		// Binding this view is what lets onLocationChanged start the per-second counter.
		tv_total_service_time = (TextView) findViewById(R.id.activity_map_tv_serviced_time);
		
		// This flag is false once onConnectionFailed has run. In that case the map is hidden and
		// the avatar tap and map setup are skipped.
		if (isCanConnectGoogle) {
			
			avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Pans to the user's own last fix, not to the guide, and keeps the current
					// zoom.
					animateMove(new LatLng(user.getLatitude(), user.getLongitude()));
				}
			});
			
			// A map not ready yet is set up by onMapReady.
			if (aMap != null) {
				uiSetting = aMap.getUiSettings();
				
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(this,	android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager	.PERMISSION_GRANTED) {
					LogUtils.e("MapChatActivity", "定位服务权限没有获得");
					// Returning here also skips reading the start time below, so order_start_time
					// keeps whatever value it held before.
					return;
				}
				
				uiSetting.setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
				uiSetting.setZoomControlsEnabled(true);
				aMap.setMyLocationEnabled(true);
			}
			
		}


		
		// The start time is only parsed while the shared counter is zero, and the expected text
		// looks like "2000-01-31 08:05:09".
		if (total_service_time == 0) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date start_date = null;
			try {
				start_date = simpleDateFormat.parse(schedule.getService_start_time());
				order_start_time = start_date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				showToast("订单出错！");
				// finish() does not stop this method, but nothing else follows in it.
				finish();
			}
		}
		
	}

	@SuppressLint("InflateParams")
	private synchronized void setMarker(LatLng latLng, Bitmap bitmap) {
		if (aMap != null) {
			if (bitmap == null)
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
			
			if (latLng == null)
				latLng = new LatLng(user.getLatitude(), user.getLongitude());
            
            aMap.addMarker(new MarkerOptions().position(latLng).icon(createViewFromBitmap(bitmap)));
		}
	}
	
	private void animateMove(LatLng position, float zoom) {
		// The animation runs for 2000 ms, and no callback is given, so nothing is told when it
		// ends.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom), 2000, null);
	}
	
	private void animateMove(LatLng position) {
		// Reuses the camera's current zoom, so the map pans without zooming in or out.
		animateMove(position, aMap.getCameraPosition().zoom);
	}
	
	private void upLoadLatlng() {
		// The guide's position is requested first, so each fix triggers both requests, and the
		// report below does not wait for it to finish.
		getGuiderLatlng();
		httpUtil.ReportPosition(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), user.getLatitude(), 
				user.getLongitude(), new HttpBase.JsonObjectListener() {
					
					@Override
					public void OnSuccess(JSONObject json) {
					}
					
					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						// Errors are shown only before the first guide lookup has finished. Each
						// of the four codes checked has its own message, and any other code shows
						// nothing.
						if (isFirstIn) {
							if (reason.getCode() == -4) {
								showToast("上传位置失败，请检查网络");
							} else if (reason.getCode() == 10) {
								showToast("您的登陆已超时，请重新登录");
							} else if (reason.getCode() == 12) {
								showToast("服务器出错了，请稍后再试");
							} else if (reason.getCode() == -1) {
								showToast("发生了不明的错误");
							}
						}
					}
				});
	}
	
	private void getGuiderLatlng() {
		httpUtil.GetGuidePosition(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), 
				schedule.getGuide_id(), new HttpBase.JsonObjectListener() {
					
					@Override
					public void OnSuccess(final JSONObject json) {
						// Once the guide's avatar has loaded, later updates skip the image request
						// and just clear and redraw both markers.
						if (guiderAvatar != null) {
							try {
								LatLng latLng = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
								aMap.clear();
								setMarker(null, myAvatar);	
							    setMarker(latLng, guiderAvatar);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return;
						}
						
						BitmapUtil.LoadAndCacheBitmap(context, schedule.getGuide_portrait(), "avatar", 
								new HttpListener.OnEntityConnectListener<Bitmap>() {

									@Override
									public void OnSuccess(Bitmap entity) {
										guiderAvatar = entity;
										// Both outcomes of the image load go to the same redraw.
										// When it fails, guiderAvatar stays null and setMarker
										// draws the default avatar instead.
										onFinished();
									}

									@Override
									public void OnFailure(HttpBase.ErrorCode reason) {
										onFinished();
									}
									
									public void onFinished() {
										
										try {
											LatLng latLng = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
											// Clearing removes every marker, so the user's own
											// marker has to be added again next to the guide's.
											aMap.clear();
									        setMarker(null, myAvatar);	
									        setMarker(latLng, guiderAvatar);
										} catch (Exception e) {
											if (isFirstIn){
												showToast("获取导购位置失败");
												isFirstIn = false;
											}
										}
										
										// Clearing the flag here ends the one-time toasts and the
										// first-fix zoom, whether or not the redraw worked.
										if (isFirstIn) isFirstIn = false;
									}
								});
					}
					
					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						if (isFirstIn) {
							
							if (reason.getCode() == -4) {
								showToast("获取导购位置失败，请检查网络");
							} else if (reason.getCode() == 10) {
								showToast("您的登陆已超时，请重新登录");
							} else if (reason.getCode() == 12) {
								showToast("对方最近不在线，获取位置失败");
							} else if (reason.getCode() == -1) {
								showToast("发生了不明的错误");
							} else {
								showToast("导购位置现在不详");
							}
							isFirstIn = false;
						}
						// Even on failure, the old guide marker is dropped and only the user's own
						// marker is redrawn.
						aMap.clear();
				        setMarker(null, myAvatar);
					}
				});
	}
	
	private BitmapDescriptor createViewFromBitmap(Bitmap bitmap) {
		
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);

		// Every marker icon is a round bitmap 50 dp across, converted to pixels for this screen.
		return BitmapDescriptorFactory.fromBitmap(BitmapUtil.toRoundBitmap(bitmap, DisplayUtil.dip2px(context, 50)));
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		showToast("请检查你的网络或者google服务");
		mapFragment.getView().setVisibility(View.GONE);
		Error_tv.setVisibility(View.VISIBLE);
		// initial() reads this flag to leave out the avatar tap and map setup.
		isCanConnectGoogle = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The timer starts once initial() has read this order's start time.
		if (!is_service_start && tv_total_service_time != null){
			is_service_start = true;
			handler.post(runnable);
		}
		
		if(location != null && user != null){
			// Coordinates are stored as floats, so each fix loses some precision before it is
			// shown or uploaded.
			user.setLatitude((float)location.getLatitude());
			user.setLongitude((float)location.getLongitude());
			// The user's avatar is fetched only on the first fix. Later fixes pan the map and
			// upload directly.
			if (myAvatar == null) {
				BitmapUtil.LoadAndCacheBitmap(context, user.getUser_portrait(), "avatar", 
						new HttpListener.OnEntityConnectListener<Bitmap>() {

							@Override
							public void OnSuccess(Bitmap entity) {
								myAvatar = entity;
								onFinished();
							}

							@Override
							public void OnStart() {
							}

							@Override
							public void OnFailure(HttpBase.ErrorCode reason) {
								onFinished();
							}
							
							public void onFinished() {
								if (isFirstIn) {
									// The first fix zooms to level 15 and places the user's
									// marker. Later fixes keep the zoom, and getGuiderLatlng
									// redraws the markers.
									animateMove(new LatLng(user.getLatitude(), user.getLongitude()), 15);
									setMarker(null, myAvatar);							
								} else {
									animateMove(new LatLng(user.getLatitude(), user.getLongitude()));
								}
								upLoadLatlng();
							}
						});
			} else {
				animateMove(new LatLng(user.getLatitude(), user.getLongitude()));	
				upLoadLatlng();
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,	android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager	.PERMISSION_GRANTED) {
			LogUtils.e("MapChatActivity", "定位服务权限没有获得");
            return;
		} else {
			// Passing this registers the Google Play services LocationListener, so fixes arrive at
			// the interval set in REQUEST.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST,
					this); // This is the Fused Location Provider
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
	public void showToast(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}
	
	public class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// The counter stops whatever the broadcast carries.
			handler.removeCallbacks(runnable); 
			// The service has ended: the next one starts its timer afresh.
			is_service_start = false;
			total_service_time = 0L;
			// When the extra is true, the user is sent on to rate the service; when it is false or
			// missing, the screen just closes.
			if (intent.getBooleanExtra("Finished", false)){
				Dialog d = DialogUtil.createMessageDialog(MapChatActivity.this, "提示", "对方已结束服务，请前往评分", "好的", 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								// Cancels the notification with id 2 before opening the rating
								// screen for this order.
								nm.cancel(2);
								
								Intent intent = new Intent(MapChatActivity.this, ServiceFinishActivity.class);
								intent.putExtra("schedule_id", schedule.getSchedule_id());
								startActivity(intent);
								
								MapChatActivity.this.finish();
							}
				});
				d.setCancelable(false);
				d.show();
			} else {
				MapChatActivity.this.finish();
			}
		}
	}

	// The spinner is added centered over the whole content frame and starts hidden; the caller
	// decides when to show it. Passing 0 for defStyleAttr uses the platform's default spinner
	// style.
	public ProgressBar createProgressBar(Context context,
			Drawable customIndeterminateDrawable, int defStyleAttr) {
		rootContainer = (FrameLayout) this.findViewById(android.R.id.content);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		ProgressBar progressBar;
		if (defStyleAttr == 0) {
			progressBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyle);
		} else {
			progressBar = new ProgressBar(context, null, defStyleAttr);
		}
		progressBar.setVisibility(View.GONE);
		progressBar.setLayoutParams(lp);
		if (customIndeterminateDrawable != null) {
			progressBar.setIndeterminateDrawable(customIndeterminateDrawable);
		}
		rootContainer.addView(progressBar);
		return progressBar;
	}
	
	public FrameLayout rootContainer;
	private ProgressBar progressBar;
	private GoogleApiClient mGoogleApiClient;
	private SupportMapFragment mapFragment;
	private boolean isCanConnectGoogle = true;
	// Built once and shared by every instance; onConnected hands it to the fused provider.
	private static final LocationRequest REQUEST = LocationRequest.create() // REQUEST为位置请求
		.setInterval(5000) // 5 seconds       	//位置刷新时间间隔
		.setFastestInterval(16) // 16ms = 60fps
		.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // 位置精度

	private void openGPSSettings() {
		LocationManager alm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// The prompt only appears when the GPS provider is off. Network-based location being on
		// does not stop it.
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}

		DialogUtil.createConfirmDialog(context, "您的Gps未打开，请前往打开", "确定", "取消", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// This opens the system location settings. Coming back goes through
						// onRestart and onResume, which reconnect the location client.
						startActivity(myIntent);
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	
}
