/*
 * Last step of registration: the user picks an avatar, enters a nickname and chooses a sex, and
 * the whole of RegisterActivity.registInfo is sent to the server. An avatar comes from the camera
 * or the gallery, goes through ClipPictureActivity, and comes back with a local path for the
 * preview and a network path stored in registInfo. Submitting is allowed only once that network
 * path is set. After registration succeeds, Login signs in with the phone and the password's MD5,
 * then signs in to the chat service with the returned IM id, remembers the account and opens
 * MyMainActivity. A failed server login sends the user to LoginActivity instead.
 */
package com.zalrevan.sisa.logister;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.fragment.BaseFragment;
import com.zalrevan.sisa.ui.ClipPictureActivity;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.IOUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.PasswordUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.PopupDialog;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

public class SetUserInfoFragment extends BaseFragment{
    private HttpUtil httpUtil;
    private RadioGroup choose_sex;
    private Button info_finish;
    private TitleBar title;
    private EditText nickname;
    private CircleImageView avatar;

    /**
     * These request codes tell the three startActivityForResult calls apart in onActivityResult;
     * both the CAMERA and the ALBUM results lead on to a CUT request.
     */
    private final int CAMERA = 1;
    private final int ALBUM = 2;
    private final int CUT = 3;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_register_setuserinfo;
    }

    @Override
    protected void initViews(View view) {
        title = (TitleBar) view.findViewById(R.id.titlebar_fragment_register_setinfo);
        title.setTitleText("完善资料");
        title.setLeftImage(R.drawable.icon_back_white);
        title.setLeftText("返回");
        avatar = (CircleImageView) view.findViewById(R.id.regist_avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu positions follow the order the items are added: 0 takes a photo and 1 picks
                // from the album.
                PopupDialog selectmenu = new PopupDialog(getActivity());
                selectmenu.addMenuItem("拍照")
                        .addMenuItem("相册")
                        .show();
                selectmenu.setMenuListener(new PopupDialog.MenuListener() {
                    @Override
                    public void onItemSelected(int position) {
                        switch (position){
                            case 0: {   //拍照
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra("orientation", 0);
                                // No EXTRA_OUTPUT is given, so the camera returns only a small
                                // bitmap in the "data" extra, which onActivityResult reads.
                                startActivityForResult(intent, CAMERA);
                                break;
                            }

                            case 1: {   //从相册选取
                                Intent choosePicture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(choosePicture, ALBUM);
                                break;
                            }
                        }
                    }
                });
            }
        });
        nickname = (EditText) view.findViewById(R.id.regist_nickname);
        choose_sex = (RadioGroup) view.findViewById(R.id.regist_choose_sex);
        title.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        info_finish = (Button) view.findViewById(R.id.info_finish);
        info_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap but is shown only after both checks pass.
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage("正在注册...");
                dialog.setCancelable(false);
                RegisterActivity.RegistInfo regInfo = ((RegisterActivity)getActivity()).registInfo;
                // A nickname made only of spaces counts as empty. The portrait is set only by a
                // successful CUT result, so a user who never finished cropping is stopped here.
                if(nickname.getText().toString().trim().equals(""))
                    Toast.makeText(getContext(), "请输入昵称", Toast.LENGTH_LONG).show();
                else if(regInfo.getUser_portrait() == null || regInfo.getUser_portrait().isEmpty()){
                    Toast.makeText(getContext(), "请选择头像", Toast.LENGTH_LONG).show();
                }else {
                    dialog.show();
                    regInfo.setUser_name(nickname.getText().toString().trim());
                    // Any choice other than R.id.male, including no choice at all, gives sex 2.
                    if(choose_sex.getCheckedRadioButtonId() == R.id.male)
                        regInfo.setSex(1);
                    else
                        regInfo.setSex(2);
                    // The phone number and verification code come from registInfo as stored by the
                    // earlier steps, and the password is sent unhashed.
                    httpUtil.Register(HttpBase.push_token, regInfo.getPhone_num(), regInfo.getValidate_code(),
                            regInfo.getPasswd(),regInfo.getUser_name(), regInfo.getSex(), regInfo.getUser_portrait(),
                            new HttpBase.JsonObjectListener() {
                                @Override
                                public void OnSuccess(JSONObject jsonObject) {
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), "注册成功", Toast.LENGTH_LONG).show();
                                    //注册成功，在此进行登陆操作
                                    Login();
                                }

                                @Override
                                public void OnFailure(HttpBase.ErrorCode errorCode) {
                                    dialog.dismiss();
                                    // Only codes -4, 103 and 104 show a message; any other code
                                    // just closes the dialog.
                                    if (errorCode.getCode() == -4)
                                        Toast.makeText(getContext(), "注册失败:请检查网络连接!", Toast.LENGTH_LONG).show();
                                    else if(errorCode.getCode() == 103)
                                        Toast.makeText(getContext(), "注册失败:验证码错误!", Toast.LENGTH_LONG).show();
                                    else if(errorCode.getCode() == 104)
                                        Toast.makeText(getContext(), "注册失败:用户已存在!", Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        });
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        httpUtil = new HttpUtil(getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera's bitmap itself is passed to the cropper, while the album path
                // resolves the content URI to a file path with IOUtil and passes that instead.
                Bundle bundle = data.getExtras();
                Bitmap bitmap = (Bitmap) bundle.get("data");//get bitmap
                Intent intent = new Intent(getActivity(), ClipPictureActivity.class);
                intent.putExtra("bitmap", bitmap);  //拍摄照片的bitmap
                intent.putExtra("info", ClipPictureActivity.REGISTER);    //注册信息
                startActivityForResult(intent, CUT);
            }
        } else if(requestCode == ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String path= IOUtil.getRealFilePath(getActivity(), uri);
                Intent intent = new Intent(getActivity(), ClipPictureActivity.class);
                intent.putExtra("path", path);  //图片手机路径
                intent.putExtra("info", ClipPictureActivity.REGISTER);    //注册信息
                startActivityForResult(intent, CUT);
            }
        }else if(requestCode == CUT) {
            if (resultCode == Activity.RESULT_OK) {
                // The network path is stored even when the local file cannot be loaded; in that
                // case only the preview stays unchanged.
                Bitmap bitmap = BitmapUtil.getBitmapFromFileIfExist("avatar", data.getStringExtra("local_path"));
                ((RegisterActivity)getActivity()).registInfo.setUser_portrait(data.getStringExtra("net_path"));
                if (bitmap != null)
                    avatar.setImageBitmap(bitmap);  //显示设置的头像
            }
        }
    }

    private void Login(){
        // 获取RegisterActivity中的注册信息
        final RegisterActivity.RegistInfo regInfo = ((RegisterActivity) this.getActivity()).registInfo;
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setMessage("正在登陆...");
        dialog.show();
        // Login sends the MD5 of the registered password, while rememberAccount later stores
        // PasswordUtil.getEncryptedPassword of it, so the two stored forms differ.
        httpUtil.Login(regInfo.getPhone_num(), PasswordUtil.getMD5(regInfo.getPasswd()), HttpBase.push_token, new HttpListener.OnSimpleConnectListener() {
            @Override
            public void OnSuccess() {
                //后台完成登陆操作
                final User user = MyApp.getInstance().getCurrentUser();
                // The server login is expected to have filled MyApp's current user; chat login is
                // attempted only when that user has an IM id.
                final String Username_Easemob = user.getIm_user_id();
                if (Username_Easemob != null) {
                    EMChatManager.getInstance().login(Username_Easemob, "<IM_PASSWORD>", new EMCallBack() {// 回调
                        @Override
                        public void onSuccess() {
                            MyApp.getInstance().setUserName(user.getUser_name());
                            MyApp.getInstance().setPassword("<IM_PASSWORD>");
                            // The work that touches views and switches activities is posted to the
                            // UI thread from inside the chat callback.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.d("Splash", "登陆成功了");
                                    // Groups and conversations are loaded into the chat manager
                                    // before the main screen opens.
                                    EMGroupManager.getInstance().loadAllGroups();
                                    EMChatManager.getInstance().loadAllConversations();
                                    rememberAccount(regInfo.getPhone_num(),  PasswordUtil.getEncryptedPassword(regInfo.getPasswd()));    //记住本次登陆的账号密码
                                    Intent intent = new Intent(getActivity(), MyMainActivity.class);//登录成功后，跳过Login界面
                                    getActivity().startActivity(intent);
                                    getActivity().finish(); //结束自己
                                }
                            });
                            // This runs right after the post, so the result is set before the
                            // posted finish() runs.
                            getActivity().setResult(Activity.RESULT_OK);//登录成功，返回 RESULT_OK
                            dialog.dismiss();
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                        }

                        @Override
                        public void onError(int code, String message) {
                            // A chat login failure still leads to the main screen, but the account
                            // is not remembered on this path.
                            Intent intent = new Intent(getActivity(), MyMainActivity.class);//聊天服务登陆失败，仍进入主界面
                            getActivity().startActivity(intent);
                            getActivity().finish(); //结束自己
                            dialog.dismiss();
                            getActivity().setResult(Activity.RESULT_OK);
                            dialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void OnFailure(HttpBase.ErrorCode errorCode) {
                // Registration has already succeeded at this point, so the user is sent to
                // LoginActivity to sign in by hand.
                dialog.dismiss();
                showToast("自动登陆失败，请手动登录！");
                Intent intent = new Intent(getActivity(), LoginActivity.class);//自动登陆失败，转到登录界面
                getActivity().startActivity(intent);
                getActivity().finish(); //结束自己
            }
        });
    }

    //登陆成功后记住账号密码
    private void rememberAccount(String account, String password) {
        // The "Account" preferences are private to the app. The key "Email" receives the phone
        // number that Login passes in.
        SharedPreferences preferences = getActivity().getSharedPreferences("Account", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Email", account);
        editor.putString("Password", password);
        // commit writes to storage synchronously on the calling thread.
        editor.commit();    //登录成功，记住账号密码
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue of the HttpUtil created in setupViews; the null check covers views
        // destroyed before setupViews ran.
        if (httpUtil != null)
            httpUtil.StopQueue();
    }
}
