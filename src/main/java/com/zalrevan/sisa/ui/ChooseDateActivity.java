/*
 * Date-picking screen: it shows the first supported service area fetched over HTTP, lets the user
 * pick a day on a calendar, and opens ConsultationActivity with the saved place name and the
 * chosen day. The calendar listener and the continue button share the date string and its parsed
 * Date. The button falls back to today when no day was picked. The area name travels through
 * SaveUtil: the HTTP callback stores it, and the button reads it back. The progress bar is removed
 * once the request succeeds or fails.
 */
package com.zalrevan.sisa.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Place;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.MyCalendarView;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseDateActivity extends BaseActivity {

    private TitleBar title;
    private TextView tv_china, tv_english;
    private ImageView photo;
    private MyCalendarView myCalendarView;
    private FrameLayout choosePartneer;
    private Date selectDate;
    /**
     * Zero-padded year-month-day string of the picked day, null until the calendar reports a
     * change or the button fills in today.
     */
    private String data;
    private ProgressBar progressBar;

    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_date;
    }

    @Override
    public void initViews() {
        progressBar = createProgressBar(context, null, 0);
        progressBar.setVisibility(View.VISIBLE);
        myCalendarView = (MyCalendarView) findViewById(R.id.my_calendar_activity_choose_date);
        // Starts the area request while the rest of the views are still being bound; its results
        // are applied later in a UI-thread runnable.
        getPlaceData();
        title = (TitleBar) findViewById(R.id.title_activity_choose_date);
        title.setLeftImage(R.drawable.icon_back_white);
        title.setLeftText("返回");
        title.setTitleText("选择日期");
        title.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_china = (TextView) findViewById(R.id.tv_china_activity_choose_date);
        tv_english = (TextView) findViewById(R.id.tv_english_activity_choose_date);
        photo = (ImageView) findViewById(R.id.picture_activity_choose_date);
        choosePartneer = (FrameLayout) findViewById(R.id.bn_activity_choose_date);
        choosePartneer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConsultationActivity.class);
                // Reads the area name stored by the HTTP callback, so it depends on that request
                // having finished successfully.
                intent.putExtra("place", SaveUtil.getValue("choose_china_name"));
                Calendar c = Calendar.getInstance();
                // With no calendar change yet, today is used so that data and selectDate are never
                // null below.
                if (data == null) {
                    int year = c.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so 1 is added; for example, index 2 gives
                    // month 3, padded to "03", and day 7 becomes "07".
                    int month = c.get(Calendar.MONTH) + 1;
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    data = year + "-" + (month > 9 ? month : "0" + month) + "-" + (day > 9 ? day : "0" + day);
                    selectDate = StringUtil.string2Date(data);
                }
                // Only dates after tomorrow (same time of day) are accepted
                Date d = new Date();
                // Moves c one day ahead to build the cutoff (now plus 24 hours), then steps back
                // so c again holds the current time.
                c.add(Calendar.DATE, 1);
                d.setTime(c.getTimeInMillis());
                c.add(Calendar.DATE, -1);
                // Only a date strictly after that cutoff is forwarded; anything else shows a
                // reminder dialog instead of navigating.
                if (selectDate.after(d)) {
                    intent.putExtra("data", data);
                    startActivity(intent);
                } else
                    DialogUtil.createMessageDialog(context, "提醒", "您只能选择明天之后的日期（不包括明天）！", "好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            }
        });

        myCalendarView.setOnDateChangeListener(new MyCalendarView.OnDateChangeListener() {
            @Override
            public void onSelectDateChange(int year, int month, int dayOfMonth) {
                // Same zero-padded format as the default; month arrives zero-based, so month 0
                // with day 5 yields "01" and "05".
                data = year + "-" + ((month + 1) > 9 ? (month + 1) : "0" + (month + 1)) + "-" + (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth);
                selectDate = StringUtil.string2Date(data);
            }
        });
    }

    private void getPlaceData() {
        HttpUtil http = new HttpUtil(context);
        http.GetSupportedServiceArea(new HttpBase.JsonObjectListener() {
            @Override
            public void OnSuccess(final JSONObject json) {
                try {
                    final Place p = new Place();
                    // Only the first entry of service_area_list is used; a missing or empty array
                    // throws JSONException and lands in the toast branch.
                    final JSONObject area = json.getJSONArray("service_area_list").getJSONObject(0);
                    p.setChinaName(area.getString("service_area"));
                    p.setEnglishName(area.getString("name_en"));
                    p.setUrl(area.getString("image"));
                    // Persists the area name so the continue button can pass it on as the "place"
                    // extra.
                    SaveUtil.commit("choose_china_name", area.getString("service_area"));
                    // View updates are posted to the main thread, so the network callback never
                    // touches views directly.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv_china.setText(area.getString("service_area"));
                                tv_english.setText(area.getString("name_en"));
                                // The image is loaded and cached under "places", and it is set on
                                // the ImageView only when loading succeeds.
                                if (p.getUrl() != null) {
                                    BitmapUtil.LoadAndCacheBitmap(context, p.getUrl(), "places", new HttpListener.OnEntityConnectListener<Bitmap>() {
                                        @Override
                                        public void OnSuccess(Bitmap entity) {
                                            photo.setImageBitmap(entity);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("数据解析失败");
                } finally {
                    // The finally block clears the spinner on both the parse-success and
                    // parse-failure paths, possibly before the posted runnable runs.
                    rootContainer.removeView(progressBar);
                }
            }

            @Override
            public void OnFailure(HttpBase.ErrorCode reason) {
                // The failure path clears the spinner as well and reports that the location could
                // not be fetched.
                rootContainer.removeView(progressBar);
                showToast("地点获取失败");
            }
        });
    }
    @Override
    public void setupView(Bundle bundle) {

    }

}
