/*
 * Loads entries for the liali tag, 4, through setAdapterData.
 */
package com.zalrevan.sisa.fragment;

public class LialiFragment extends BaseLocalListFragment {

	@Override
	public void getData(int start_index, int count_limit) {
		setAdapterData(BaseLocalListFragment.liali);
	}
}
