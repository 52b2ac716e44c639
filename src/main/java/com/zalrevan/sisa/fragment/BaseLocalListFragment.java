/*
 * Shows a pull-to-refresh list of local information entries that the server returns for a numeric
 * category tag. onCreateView finds the views, attaches the adapter and triggers the first load
 * through getData, which subclasses answer by calling setAdapterData with their tag. The HTTP
 * listener posts its outcome as a Message to mhandler, which stops the refresh animation and then
 * either fills the list or shows a toast.
 */
package com.zalrevan.sisa.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.LocaInfoAdapter;
import com.zalrevan.sisa.bean.LocalInfo;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import lumenghz.com.pullrefresh.PullToRefreshView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLocalListFragment extends Fragment {
	
	private ListView lv;
	private TextView nodata;
	private LocaInfoAdapter adapter;
	private List<LocalInfo> datas;
	private PullToRefreshView mPullToRefreshView;
	
	/**
	 * Category tags for setAdapterData; each subclass passes one of them.
	 */
	public static final int sceni_spot = 1;
	public static final int department_store = 2;
	public static final int hotel = 3;
	public static final int liali = 4;
	
	/**
	 * Nothing shown changes these, so every load, first or pulled, asks for 10 entries from index
	 * 0.
	 */
	public int start_index = 0;
	public int count_limit = 10;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_locallist, container, false);
		// Must run before setupView, which uses the lv and mPullToRefreshView that initview
		// assigns.
		initview(view);
		setupView(savedInstanceState);
		return view;
	}
	
	private void setupView(Bundle savedInstanceState) {
		 if(mPullToRefreshView.isShown()) 
			 	mPullToRefreshView.setRefreshing(false);		 
		 // datas is assigned only in the handler, so on first creation this adapter starts with
		 // null.
		 adapter = new LocaInfoAdapter(getActivity(), datas);
		 lv.setAdapter(adapter);
		 getData(start_index, count_limit);
	}

	
	protected void initview(View view) {
		nodata = (TextView)view.findViewById(R.id.tv_localinfo);
		lv = (ListView)view.findViewById(R.id.lv_localinfo);
		
		mPullToRefreshView = (PullToRefreshView)view.findViewById(R.id.pull_to_refresh);
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getData(start_index, count_limit);
			}
		});
	}
	
	/**
	 * The parameters carry the paging fields, but the shown subclasses pass only their tag and
	 * setAdapterData reads the fields itself.
	 */
	public abstract void getData(int start_index, int count_limit);
	
	/**
	 * Created with the Looper of the thread that constructs the fragment, so view updates posted
	 * from the HTTP callback run there; what 0 carries the list, and 1 and 2 carry the failure
	 * texts for network and parsing.
	 */
	public Handler mhandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			mPullToRefreshView.setRefreshing(false);	
			switch (msg.what) {
			case 0:
				// A null list hides the ListView and shows the empty text. Any other list is
				// handed to adapter.addDatas and shows the ListView again.
				datas = (List<LocalInfo>) msg.obj;
				if (datas == null) {
					nodata.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				}else{
					nodata.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					adapter.addDatas(datas);
				}
				break;
			case 1:
				Toast.makeText(getActivity(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getActivity(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	private void sendMsg(int what,Object obj){
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mhandler.sendMessage(msg);
	}
	
	/**
	 * 1：sceni_spot
	 * 2：department_store
	 * 3：hotel
	 * 4：liali
	 */
	public void setAdapterData(int info_tag){
		HttpUtil http = new HttpUtil(getActivity());
		http.GetLocalInfoList(start_index, count_limit, info_tag, new HttpBase.JsonObjectListener() {
			
			@Override
			public void OnSuccess(JSONObject json) {
				try {
					List<LocalInfo> list = new ArrayList<LocalInfo>();
					Gson gson = new Gson();
					String jsonlist;
					// The array arrives as a string field that Gson parses into LocalInfo objects;
					// a missing field throws JSONException and gives the what-2 toast.
					jsonlist = json.getString("local_information_list");
					list = gson.fromJson(jsonlist, new TypeToken<List<LocalInfo>>() {}.getType());
					sendMsg(0, list);
				} catch (JSONException e) {
					e.printStackTrace();
					sendMsg(2, "数据解析失败");
				}
			}
			
			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				sendMsg(1, "当地情报获取失败");
			}
		});
	}
	
}
