/*
 * Lets the user crop a picture and uploads the crop as a profile portrait. initViews takes the
 * picture from the "bitmap" extra, or decodes the "path" file and shrinks it to fit the screen,
 * then hands it to the ClipImageLayout. Pressing clip crops in the background, uploads the result,
 * then branches on the "info" extra. For registration the crop is saved locally and both URLs are
 * returned to the caller. For a portrait change the current user's portrait is swapped, sent to
 * the server and restored if the server refuses.
 */
package com.zalrevan.sisa.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.circle.ClipImageLayout;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.AsyncUtil;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipPictureActivity extends BaseActivity {
    /**
     * Values of the "info" extra. When the extra is absent, getIntExtra falls back to AVATAR, so
     * the portrait-change path is the default.
     */
    public final static int AVATAR = 1;
    public final static int REGISTER = 2;
    private ClipImageLayout mClipImageLayout;
    private TextView tv_cancel;
    private TextView tv_clip;

    @Override
    public int getLayoutId() {
        return R.layout.activity_clip_picture;
    }

    @Override
    public void initViews() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel_activity_clip_picture);
        tv_clip = (TextView) findViewById(R.id.tv_clip_activity_clip_picture);
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.layout_clipimage_activity_clip_picture);
        // A bitmap passed directly is used at its given size; only a picture decoded from a file
        // is scaled below.
        Bitmap bitmap = getIntent().getParcelableExtra("bitmap");
        if (bitmap == null) {
            String path = getIntent().getStringExtra("path");
            bitmap = BitmapFactory.decodeFile(path);
            // A missing or unreadable file gives null here, and the screen then closes before the
            // layout receives any bitmap.
            if (bitmap == null) {
                showToast("图片读取失败");
                finish();
                return;
            }
            Point p = new Point();
            getWindow().getWindowManager().getDefaultDisplay().getSize(p);
            if (bitmap.getWidth() > p.x || bitmap.getHeight() > p.y) {
                // Width is fitted first, with one factor given for both axes: a 2160-wide image on
                // a 1080-wide screen gets 1080/2160 = 0.5. The height check then reads the bitmap
                // returned by that scaling, so a picture still taller than the screen gets a
                // second factor of p.y/height.
                if (bitmap.getWidth() > p.x)
                    bitmap = BitmapUtil.scaleBitmap(bitmap, (float) p.x / bitmap.getWidth(), (float) p.x / bitmap.getWidth());
                if (bitmap.getHeight() > p.y)
                    bitmap = BitmapUtil.scaleBitmap(bitmap, (float) p.y / bitmap.getHeight(), (float) p.y / bitmap.getHeight());
            }
        }
        mClipImageLayout.setBitmap(bitmap);
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_clip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncUtil.execute(new AsyncUtil.CallBack() {
                    Bitmap bitmap;
                    // Previous portrait URL, kept so that SaveUser can put it back when the server
                    // rejects the change.
                    String portrait;
                    // A new dialog is made for each click. It is shown in onPrepare and dismissed
                    // in both upload callbacks, and because it is not cancelable it stays up until
                    // the upload answers.
                    final ProgressDialog pd = new ProgressDialog(context);
                    HttpUtil httpUtil = new HttpUtil(context);

                    @Override
                    public void onPrepare() {
                        pd.setMessage("上传图片中");
                        pd.setCancelable(false);
                        pd.show();
                    }

                    @Override
                    public void onFinished() {
                        // Uploads the bitmap field that onDoInBackground filled, so it relies on
                        // the crop having run first.
                        httpUtil.UpLoadImage(1, bitmap, new HttpBase.JsonObjectListener() {
                            @Override
                            public void OnSuccess(JSONObject json) {
                                pd.dismiss();
                                String image_uri;
                                try {
                                    // The full URL joins host and path. REGISTER returns both
                                    // forms, while AVATAR stores the full URL on the current user.
                                    image_uri = json.getString("image_host") + json.getString("image_uri");
                                    // An "info" value matching neither constant skips both
                                    // branches and still saves the unchanged user below.
                                    if (getIntent().getIntExtra("info", AVATAR) == REGISTER) {
                                        RegistDeal(json);
                                        return;
                                    } else if (getIntent().getIntExtra("info", AVATAR) == AVATAR) {
                                        portrait = MyApp.getInstance().getCurrentUser().getUser_portrait();
                                        MyApp.getInstance().getCurrentUser().setUser_portrait(image_uri);
                                    }
                                } catch (JSONException e) {
                                    showToast("头像上传失败,请检查网络连接!");
                                    return;
                                }
                                User user = MyApp.getInstance().getCurrentUser();
                                SaveUser(user);
                            }

                            @Override
                            public void OnFailure(HttpBase.ErrorCode reason) {
                                pd.dismiss();
                                Toast.makeText(context, "头像上传失败,请检查网络连接!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onDoInBackground() {
                        bitmap = mClipImageLayout.clip();
                    }

                    void RegistDeal(JSONObject json) throws JSONException {
                        final Intent intent = new Intent();
                        // net_path carries the server path alone and local_path the full URL,
                        // which is also the name the crop is saved under. The result is set and
                        // the screen closed only once that save succeeds, so a failed save leaves
                        // the user on the crop screen.
                        intent.putExtra("net_path", json.getString("image_uri"));
                        intent.putExtra("local_path", json.getString("image_host") + json.getString("image_uri"));
                        BitmapUtil.saveBitmapToFile(bitmap, "avatar", json.getString("image_host") + json.getString("image_uri"), new BitmapUtil.CallBack() {
                            @Override
                            public void onSuccess() {
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onFailure() {
                                showToast("图片保存失败");
                            }
                        });
                    }

                    // Sends the profile with the portrait URL stored above. The crop is written
                    // locally and the screen closed only after the server accepts it; a refusal
                    // puts the old portrait back and says so.
                    void SaveUser(User user) {
                        httpUtil.SaveUserInfo(user.getUser_id(), user.getSessionid(), null, null, user.getUser_name(), user.getUser_portrait(), user.getSex(), new HttpBase.JsonObjectListener() {
                            @Override
                            public void OnSuccess(JSONObject json) {
                                // The file name is read back from the current user, which holds
                                // the full URL set after the upload.
                                BitmapUtil.saveBitmapToFile(bitmap, "avatar", MyApp.getInstance().getCurrentUser().getUser_portrait(), new BitmapUtil.CallBack() {
                                    @Override
                                    public void onSuccess() {
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onFailure() {
                                        showToast("图片保存失败");
                                    }
                                });
                            }

                            @Override
                            public void OnFailure(HttpBase.ErrorCode reason) {
                                MyApp.getInstance().getCurrentUser().setUser_portrait(portrait);
                                showToast("修改信息失败");
                            }
                        });
                    }
                });
            }
        });
    }
}
