/*
 * Builds the travel-agency partner picker: newInstance packs place, date and isGuider=false into
 * the arguments, and praseJson hands each reply to travel_parseJson in the base class.
 */
package com.zalrevan.sisa.fragment;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取旅行社的界面
 */
public class Travel_agencyFragment extends BaseChoosePartnerFragment {

    @Override
    public void praseJson(JSONObject jsonObject) throws JSONException {
        travel_parseJson(jsonObject);
    }

    public static Travel_agencyFragment newInstance(String place, String date)
    {
        Bundle bundle = new Bundle();
        bundle.putString("place", place);
        bundle.putString("date", date);
        // isGuider is set to false for every instance this factory makes.
        bundle.putBoolean("isGuider",false);

        Travel_agencyFragment contentFragment = new Travel_agencyFragment();
        contentFragment.setArguments(bundle);

        return contentFragment;
    }
}
