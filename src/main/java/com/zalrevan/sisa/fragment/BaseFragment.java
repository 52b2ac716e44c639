/*
 * The same template on the support Fragment: inflate, then initViews, then setupViews. showToast
 * needs an attached activity.
 */
package com.zalrevan.sisa.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * support 包 Fragment 的基类：加载 getLayoutId()，然后 initViews()，再 setupViews()
 */
public abstract class BaseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here; the fragment manager places the view in the container.
		View view = inflater.inflate(getLayoutId(), container, false);
		initViews(view);
		setupViews(savedInstanceState);
		return view;
	}

	public abstract int getLayoutId();

	protected abstract void initViews(View view);

	protected abstract void setupViews(Bundle savedInstanceState);

	public void showToast(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
	}
}
