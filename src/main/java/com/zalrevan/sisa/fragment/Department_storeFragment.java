/*
 * Shows the department_store category by passing tag 2 to setAdapterData.
 */
package com.zalrevan.sisa.fragment;

public class Department_storeFragment extends BaseLocalListFragment {

	
	@Override
	public void getData(int start_index, int count_limit) {
		setAdapterData(BaseLocalListFragment.department_store);
	}
}
