/*
 * Stand-in for the lumenghz pull-to-refresh view (lumenghz.com.pullrefresh.PullToRefreshView).
 * The support library's SwipeRefreshLayout does the work: pulling the one scrollable child
 * down calls the listener, and setRefreshing shows or hides the spinner.
 */
package lumenghz.com.pullrefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullToRefreshView extends SwipeRefreshLayout {

	public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
