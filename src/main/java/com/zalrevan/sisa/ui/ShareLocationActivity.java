/*
 * Shows the current user's position on a Google map, and the guide's position too when a guide id
 * is passed in, both drawn as round avatar markers. A GoogleApiClient connected in onResume sends
 * fused location fixes to onLocationChanged. That method stores each fix on the shared current
 * User, moves the camera and calls upLoadLatlng. upLoadLatlng redraws the markers, fetching the
 * guide's position from the server when there is a guide, then reports the user's own position.
 * The isFirstIn flag limits error toasts and the first zoom to the first round of updates.
 */
package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.DisplayUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.TitleBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 共享位置界面
 *
 */
@SuppressLint("InflateParams")
public class ShareLocationActivity extends FragmentActivity implements 
	OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener{
	/**
	 * Result code set when the user ends sharing, either from the title bar's confirm dialog or by
	 * declining to turn on GPS.
	 */
	public static final int RESULT_FINISH = 0x111;
	/**
	 * Result code set by back navigation, so the caller can tell leaving the screen apart from
	 * ending the share.
	 */
	public static final int RESULT_CONTINUE = 0x123;
	public FrameLayout rootContainer;
	public Context context;
	private GoogleMap aMap;
	private TitleBar tb;
	/**
	 * Read once when the activity is built. onLocationChanged writes each new fix into this
	 * object, and setMarker and the position report read the coordinates back from it.
	 */
	private User user = MyApp.getInstance().getCurrentUser();
	private SupportMapFragment mapFragment;
	private HttpUtil httpUtil;
	/**
	 * Stays true until the first round of position updates completes. While it is set, error
	 * toasts are shown and the first own-position fix zooms the camera to 15.
	 */
	private boolean isFirstIn = true;
	/**
	 * Comes from the "guide_id" intent extra. Any value of 0 or less means there is no guide to
	 * track.
	 */
	private int  guide_id ;
	/**
	 * Own avatar and guide avatar, loaded once and then reused. While one is null, the next fix or
	 * guide update retries the load, and setMarker draws the default avatar in its place.
	 */
	private Bitmap my = null;
	private Bitmap guider = null;
	private String guide_portrait;
	/**
	 * Cleared by onConnectionFailed; setupView logs according to its value.
	 */
	private boolean isCanConnectGoogle = true;
	private TextView Error_tv;
	private GoogleApiClient mGoogleApiClient;
    /**
     * Handed to requestLocationUpdates in onConnected. High-accuracy priority asks for the most
     * precise fixes available.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_share_location);
		// getMapAsync hands the map to onMapReady later, so aMap stays null until then.
		mapFragment = (SupportMapFragment) getSupportFragmentManager()  
                .findFragmentById(R.id.fragmentMap);  
        mapFragment.getMapAsync(this);  
	    context = this;
	    // The client is built here but only connected in onResume. Its onConnected callback is
	    // what starts location updates.
	    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
	    tb = (TitleBar) findViewById(R.id.tb_activity_share_location);
	    Error_tv = (TextView) findViewById(R.id.google_error);
		setupView(savedInstanceState);
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		aMap = map;
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		// The built-in location dot stays on, while its recenter button and the zoom buttons are
		// hidden; animateMove drives the camera instead.
		aMap.setMyLocationEnabled(true);
	}

	public void setupView(Bundle savedInstanceState) {
		if(isCanConnectGoogle){
			Log.e(getClass().getSimpleName()	,"谷歌服务启动成功");
		}else{
			Log.e(getClass().getSimpleName()	,"谷歌服务启动失败");
		}
		// The GPS prompt comes before httpUtil is set up. If user is null, the screen closes.
		openGPSSettings();
		httpUtil = new HttpUtil(context);
		//获取个人信息
		if (user == null) {
			showToast("个人信息获取失败，请重新登陆");
			finish();
		} else {
			// A missing extra gives 0, which upLoadLatlng treats as having no guide.
			guide_id = this.getIntent().getIntExtra("guide_id", 0);
			guide_portrait = this.getIntent().getStringExtra("guide_portrait");
			tb.setTitleText("共享位置");
			tb.setLeftText("返回");
			tb.setLeftImage(R.drawable.icon_back_white);
			tb.setBackgroundColor("#55000000");
			tb.setLeftButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			tb.setRightText("结束");
			tb.setRightButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ending the share needs confirmation. Only the confirm button returns
					// RESULT_FINISH; cancel just closes the dialog.
					DialogUtil
							.createConfirmDialog(
									context,
									"提醒",
									"是否结束位置共享？",
									"结束共享",
									"取消",
									new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											setResult(RESULT_FINISH);
		                              	       finish();
											
										}
										
									},
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											
										}
									}).show();

				}
			});
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		  // Disconnecting stops the location updates; onResume connects again when the screen
		  // comes back.
		  mGoogleApiClient.disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards against a second connect, since onRestart also calls connect just before onResume
		// runs.
		if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		mGoogleApiClient.connect();
	}
	
	/**
	 * Runs after each fix once the own avatar is settled. The markers are redrawn first, then the
	 * coordinates held on user are sent to the server. With a guide, the redraw happens later,
	 * when the guide's position response arrives.
	 */
	private void upLoadLatlng() {
		// With no guide, this toast shows only during the first round, because the report
		// callbacks then clear isFirstIn.
		if(guide_id<=0&&isFirstIn){
			showToast("对方不在线，获取对方位置失败");
		}
		
		//如果为导购取得位置，则直接更新地图
		if(guide_id>0){
			getGuidePosition();
		}else{
			// Clearing first keeps a single own marker on the map instead of adding a new one for
			// every fix.
			aMap.clear();
			setMarker(null, my);
		}
		
		httpUtil.ReportPosition(SaveUtil.getInValue("user_id"),
				SaveUtil.getValue("sessionid"), user.getLatitude(),
				user.getLongitude(), new HttpBase.JsonObjectListener() {

					@Override
					public void OnSuccess(JSONObject json) {
						// Without a guide, the first report ends the first round, as the guide's
						// answer does.
						if (guide_id <= 0) {
							isFirstIn = false;
						}
					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						if (isFirstIn) {
							if (guide_id <= 0) {
								isFirstIn = false;
							}
							// The message is chosen by the reason code; a code with no branch here
							// shows no toast.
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
	/**
	 * spot:在地图上居中显示位置
	 * zoom:地图大小缩放
	 */
	private void animateMove(LatLng spot, float zoom) {
		// The move animates over 1600 ms and has no completion callback.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(spot, zoom), 1600,
				null);
	}

	/**
	 * Recenters without changing the zoom by passing the camera's current zoom level.
	 */
	private void animateMove(LatLng spot) {
	    animateMove(spot, aMap.getCameraPosition().zoom);
	}
	/**
	 * Fetches the guide's last reported coordinates and redraws both markers. If the guide avatar
	 * is already cached, the markers are drawn at once. Otherwise the avatar is loaded first and
	 * drawing happens in onFinished, which runs on load success and on failure alike, so a failed
	 * load draws the default avatar.
	 */
	private void getGuidePosition(){
		httpUtil.GetGuidePosition(user.getUser_id(), user.getSessionid(), guide_id, new HttpBase.JsonObjectListener(){

			@Override
			public void OnSuccess(final JSONObject json) {
				if(null != guider){
					try {
						// A missing latitude or longitude key throws JSONException and leaves the
						// previous markers in place.
						LatLng guide_spot = new LatLng(json.getDouble("latitude"), json.getDouble("longitude")); 
						aMap.clear();
						setMarker(null, my);
						setMarker(guide_spot, guider);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					BitmapUtil.LoadAndCacheBitmap(context, guide_portrait, "avatar",
							new HttpListener.OnEntityConnectListener<Bitmap>() {

								@Override
								public void OnSuccess(Bitmap entity) {
									guider = entity;
									onFinished();
								}

								@Override
								public void OnStart() {
									
								}
								void onFinished(){
									try {
										LatLng guide_spot = new LatLng(json.getDouble("latitude"), json.getDouble("longitude")); 
										aMap.clear();
										setMarker(null, my);
										setMarker(guide_spot, guider);
									} catch (JSONException e) {
										if(isFirstIn){
											showToast("对方位置不详");
											isFirstIn = false;
										}
									}
									// After the first guide update is drawn, isFirstIn is cleared,
									// so later failures show no toast.
									if(isFirstIn){
										isFirstIn = false;
									}
								}

								@Override
								public void OnFailure(HttpBase.ErrorCode reason) {
									onFinished();
								}
							});
				}
				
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
				// On failure only the own marker is redrawn, which removes any old guide marker.
				aMap.clear();
				setMarker(null,my);
			}
			
		});
	}
	
	/**
	 * 显示自己或者导购员位置
	 * spot:位置的经纬度，为null时标记当前所在位置
	 */
	@SuppressLint("InflateParams")
	private synchronized void setMarker(LatLng spot,Bitmap h_portrait) {
		// Does nothing until onMapReady has set aMap. A null spot means the user's own last fix,
		// read from user. A null portrait falls back to default_avatar.
		if (aMap != null) {
		    if(h_portrait == null){
		    	h_portrait= BitmapFactory.decodeResource(this.getResources(),  
		        		R.drawable.default_avatar);
		    }
		    if(spot == null){
		    	spot = new LatLng(user.getLatitude(),user.getLongitude());
		    }
		    aMap.addMarker(new MarkerOptions().position(spot)
	                .icon(createViewFromBitmap(h_portrait)));
			}
		 
	}

	@Override
	public void onBackPressed() {
		// Back navigation does not end the share; it only closes the screen with RESULT_CONTINUE.
		setResult(RESULT_CONTINUE);
		finish();
	}
	
	/**
	 * Crops the avatar to a round bitmap sized by DisplayUtil.dip2px for 50 and wraps it as a
	 * marker icon. A null avatar is replaced by default_avatar first.
	 */
	private BitmapDescriptor createViewFromBitmap(Bitmap head_portrait) {
		if(head_portrait == null){
			head_portrait= BitmapFactory.decodeResource(this.getResources(),  
					R.drawable.default_avatar);
		}
		Bitmap roundBitmap = BitmapUtil.toRoundBitmap(head_portrait,DisplayUtil.dip2px(context, 50));
		return BitmapDescriptorFactory.fromBitmap(roundBitmap);
	}

	public void showToast(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Fixes arrive at onLocationChanged at the rates set in REQUEST until onStop disconnects
		// the client.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);  // LocationListener
		
	}
	@Override
	public void onConnectionSuspended(int cause) {
	}
	@Override
	public void onLocationChanged(final Location aMapLocation) {
		if (aMapLocation != null) {
			// The coordinates are narrowed to float on the shared user. The position report and
			// the own marker both use these values.
			user.setLatitude((float)aMapLocation.getLatitude());
			user.setLongitude((float)aMapLocation.getLongitude());
			// Once the own avatar is loaded, a fix only pans the camera at the current zoom and
			// uploads.
			if(my != null){
				animateMove(new LatLng(aMapLocation.getLatitude(),
       		    		aMapLocation.getLongitude())
       		    );
				upLoadLatlng();
			}else{
				// Until then, each fix starts an avatar load. onFinished runs on success and on
				// failure, so a failed load still uploads and draws the default avatar.
				BitmapUtil.LoadAndCacheBitmap(context, user.getUser_portrait(), "avatar",
						new HttpListener.OnEntityConnectListener<Bitmap>() {

							@Override
							public void OnSuccess(Bitmap entity) {
								my = entity;
								onFinished();
							}

							@Override
							public void OnStart() {
								
							}
							void onFinished(){
								// The first round zooms to 15 and places the own marker at once;
								// later rounds keep the current zoom.
								if (isFirstIn) {
					        		animateMove(new LatLng(aMapLocation.getLatitude(),
					       		            aMapLocation.getLongitude()),15.0F);
									setMarker(null,my);
					       	    }else{
					       	    	animateMove(new LatLng(aMapLocation.getLatitude(),
					       		    		aMapLocation.getLongitude())
					       		   );
					       	    }
								upLoadLatlng();

							}

							@Override
							public void OnFailure(HttpBase.ErrorCode reason) {
								onFinished();
							}
						});
			}
		}		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		showToast("请检查你的网络或者google服务");
		// The map view is hidden and the error text is shown in its place.
		Error_tv.setVisibility(View.VISIBLE);
		mapFragment.getView().setVisibility(View.GONE);
		isCanConnectGoogle = false;
	}
	private void openGPSSettings() {
	        LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        // With the GPS provider on, no prompt is shown and setup continues.
	        if ( alm.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
	          return;
	        } 
	        DialogUtil.createConfirmDialog(context, "您的Gps未打开，请前往打开", "确定", "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system location settings; this button does not close the
						// screen.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));    //进入手机中的位置设置界面
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						 // Declining to turn on GPS ends sharing and returns RESULT_FINISH.
						 setResult(RESULT_FINISH);
	                      finish();
				}
			}).show();
	}
}
