/*
 * Shows and edits the current user's profile: nickname, sex, phone, email and avatar. initViews
 * fills the views from the shared current User and hooks up the click handlers. onClick opens
 * SettingInfoActivity for the nickname or email, or a menu for picking an avatar from the camera
 * or the gallery. Results come back through onActivityResult by request code. Images go on to
 * ClipPictureActivity, and its result, like the nickname and email results, makes the screen
 * re-read the User or reload the avatar.
 */
package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.IOUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.PopupDialog;
import com.zalrevan.sisa.widget.TitleBar;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The request codes 0, 2, 5, 6 and 7 are all distinct, which lets onActivityResult tell the
	 * returning screens apart.
	 */
	public static final int REQUESTCODE_EMAIL = 0;
	private final int CUT = 7;
	private User user = MyApp.getInstance().getCurrentUser();
	private FrameLayout myAvatar;
	private FrameLayout myNick;
	private FrameLayout myEmail;
	private TextView tv_sex;
	private TextView tv_nick;
	private TextView tv_phone;
	private TextView tv_email_address;
	private final int REQUEST_TO_NICKNAME_ACTIVITY = 2;
	private final int REQUESTCODE_ABLUM = 5;
	private final int REQUESTCODE_CAMERA = 6;
	private CircleImageView civ_avatar_my_info;
	@Override
	public int getLayoutId() {
		return R.layout.activity_my_info;
	}

	@Override
	public void initViews() {
		// With no user the activity finishes and no view is looked up, so every view field stays
		// null.
		if (user==null) {
			showToast("获取个人信息失败，请重新登陆");
			finish();
		}else {
			tv_nick = (TextView) findViewById(R.id.tv_nick_my_info);		
			tv_nick.setText(user.getUser_name());
			tv_sex = (TextView) findViewById(R.id.tv_sex);
			// Any sex value other than 1 is shown as 女.
			tv_sex.setText(user.getSex() == 1 ? "男":"女");
			myAvatar = (FrameLayout) findViewById(R.id.my_avatar_activity_my_info);
			myNick = (FrameLayout) findViewById(R.id.my_nick_activity_my_info);
			myEmail = (FrameLayout) findViewById(R.id.my_email_activity_my_info);
			tv_email_address = (TextView) findViewById(R.id.tv_email_address);
			tv_phone = (TextView) findViewById(R.id.tv_actitivy_my_info_phone);
			civ_avatar_my_info = (CircleImageView) findViewById(R.id.civ_avatar_my_info);
			getAvatarFromCacheOrNet();
			
			// The phone counts as unbound when it is null, empty or the literal text null.
			tv_phone.setText((user.getPhone_num() == null || user.getPhone_num().equals("")||user.getPhone_num().equals("null")) ? "未绑定":user.getPhone_num());
			// Uses the same three checks as the phone. The email row gets a click handler only
			// while unbound, so a bound address cannot be edited here.
			if (user.getEmail() == null || user.getEmail().equals("") || user.getEmail().equals("null")) {
				tv_email_address.setText("未绑定");
				myEmail.setOnClickListener(this);
			}else {
				tv_email_address.setText(user.getEmail());
			}
			myAvatar.setOnClickListener(this);
			myNick.setOnClickListener(this);
			TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_my_info);
			title.setTitleText("我的资料");
			title.setLeftImage(R.drawable.icon_back_white);
			title.setLeftText("返回");
			title.setLeftButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		
		
	}

	@Override
	public void setupView(Bundle bundle) {
	}

	@Override
	public void onClick(View v) {
		// These are separate ifs rather than else branches, but each view is a different object,
		// so at most one branch matches.
		if (v == myAvatar) {
			setMyAvatar();
		}
		if (v == myNick) {
			Intent intent = new Intent(this, SettingInfoActivity.class);
			intent.putExtra("title", "昵称");
			startActivityForResult(intent, REQUEST_TO_NICKNAME_ACTIVITY);
		}
		if (v == myEmail) {
			Intent intent = new Intent(this, SettingInfoActivity.class);
			intent.putExtra("title", "邮箱");
			startActivityForResult(intent, REQUESTCODE_EMAIL);
		}
	}

	/**
	 * <p>设置头像<p>
	 *
	 */
	private void setMyAvatar() {
		PopupDialog popupDialog = new PopupDialog(context) ;
		popupDialog.addMenuItem("拍照");
		popupDialog.addMenuItem("从手机相册选择");
		popupDialog.show();
		popupDialog.setMenuListener(new PopupDialog.MenuListener() {
			@Override
			@SuppressLint("NewApi")
			public void onItemSelected(int item) {
				// Item 0 is the first menu entry added (拍照) and item 1 is the second (从手机相册选择).
				if (item==0) {
					// Without an output extra the camera app returns only a small bitmap in the
					// data extra, which the REQUESTCODE_CAMERA branch reads.
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(openCameraIntent, REQUESTCODE_CAMERA);	
				}
				if(item==1){
					Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, REQUESTCODE_ABLUM, new Bundle());
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Always reports RESULT_OK to the caller, whether or not anything was changed.
		setResult(RESULT_OK);
		super.onBackPressed();		
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult","requestCode :" + requestCode + "  resultCode :"+resultCode);
		// A screen that was cancelled returns a result other than RESULT_OK and is ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUESTCODE_ABLUM) {
				Uri uri = data.getData();
				// A gallery result is a content Uri, which is turned into a file path for
				// ClipPictureActivity.
				String path = IOUtil.getRealFilePath(context, uri);
				Intent intent = new Intent(MyInfoActivity.this,
						ClipPictureActivity.class);
				intent.putExtra("path", path);
				intent.putExtra("info", 1);
				startActivityForResult(intent, CUT);
			}		
			else if (requestCode == CUT) {
				// After cropping, the avatar is loaded again through BitmapUtil rather than taken
				// from the returned data.
				getAvatarFromCacheOrNet();				
			} 
			else if (requestCode == REQUESTCODE_CAMERA) {
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				Intent intent = new Intent(this, ClipPictureActivity.class);
				intent.putExtra("bitmap", bitmap);
				intent.putExtra("info", 1);
				startActivityForResult(intent, CUT);
			}
			else if(requestCode == REQUESTCODE_EMAIL){
				// The text comes from the shared User object rather than the returned Intent. The
				// listener is removed so the now-bound address cannot be edited again.
				tv_email_address.setText(user.getEmail());
				myEmail.setOnClickListener(null);
			}			
			else if(requestCode == REQUEST_TO_NICKNAME_ACTIVITY){
				tv_nick.setText(user.getUser_name());
			}
		}
	}	
	private void getAvatarFromCacheOrNet(){
		// Loads the bitmap for the user's portrait under the avatar key. Only success is handled,
		// so on failure the view keeps whatever it already showed.
		BitmapUtil.LoadAndCacheBitmap(context, user.getUser_portrait(), "avatar", new HttpListener.OnEntityConnectListener<Bitmap>() {
			
			@Override
			public void OnSuccess(Bitmap entity) {				
				civ_avatar_my_info.setImageBitmap(entity);
			}
		});
	}
}
