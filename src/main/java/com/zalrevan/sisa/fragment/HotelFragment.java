/*
 * Shows the hotel category by passing tag 3 to setAdapterData.
 */
package com.zalrevan.sisa.fragment;

public class HotelFragment extends BaseLocalListFragment {

	@Override
	public void getData(int start_index, int count_limit) {
		setAdapterData(BaseLocalListFragment.hotel);
	}
}
