/*
 * The guide-list variant of BaseChoosePartnerFragment. newInstance packs place, date and isGuider
 * = true into the arguments. praseJson hands parsing to guide_parseJson. The filter receiver is
 * registered when the view is created and unregistered when it is destroyed.
 */
package com.zalrevan.sisa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取导游（旅行大咖）的界面，接收性别、排序、专业的筛选广播
 */
public class PersonnelFragment extends BaseChoosePartnerFragment {

    @Override
    public void praseJson(JSONObject jsonObject) throws JSONException {
        guide_parseJson(jsonObject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Registration comes after super, so the view is already built. Each registration is
        // matched by the unregister in onDestroyView, so a view rebuilt from the back stack
        // registers again only after the old one has been released.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // initViews 已把三个筛选的 action 加进 intentFilter
        getActivity().registerReceiver(receiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the pairing with onCreateView.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    public static PersonnelFragment newInstance(String place, String date)
    {
        Bundle bundle = new Bundle();
        bundle.putString("place", place);
        bundle.putString("date", date);
        // isGuider is always true in fragments made here.
        bundle.putBoolean("isGuider", true);

        PersonnelFragment contentFragment = new PersonnelFragment();
        contentFragment.setArguments(bundle);

        return contentFragment;
    }
}
