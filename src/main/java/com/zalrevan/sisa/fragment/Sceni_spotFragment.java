/*
 * Shows the sceni_spot category by passing tag 1 to setAdapterData.
 */
package com.zalrevan.sisa.fragment;

public class Sceni_spotFragment extends BaseLocalListFragment {

	@Override
	public void getData(int start_index, int count_limit) {
		setAdapterData(BaseLocalListFragment.sceni_spot);
	}

}
