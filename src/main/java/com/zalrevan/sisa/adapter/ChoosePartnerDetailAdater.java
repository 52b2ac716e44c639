/*
 * Shows a guide's history of talks, each with text, a date and up to four pictures, and picks one
 * of four layouts by the talk's type. getRawView and initHolder branch the same way on type, so
 * each layout is paired with its own view ids. initView loads thumbnails through a Volley
 * ImageLoader, sets a relative or numeric date and wires the taps. The folded or unfolded state of
 * long text is stored on each Talk: the layout listener reads it and unFoldListener flips it, so
 * it survives rebinding.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Talk;
import com.zalrevan.sisa.ui.PictureLookActivity;
import com.zalrevan.sisa.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 导游历史记录
 * 
 */
public class ChoosePartnerDetailAdater extends MyBaseAdapter<ChoosePartnerDetailAdater.ViewHolder, Talk> {

	private RequestQueue queue;
	private ImageLoader imageloader;
	/**
	 * Type values 0 to 3 pick layouts item_talk_1 to item_talk_4 and mean type+1 pictures. A talk
	 * with no pictures (-1) uses the first layout with its picture hidden, above 3 the fourth.
	 */
	private final int TYPE_ONE = 0;
	private final int TYPE_TWO = 1;
	private final int TYPE_THREE = 2;
	private final int TYPE_FOUR = 3;
	/**
	 * Shown while a thumbnail loads and when its load fails.
	 */
	private int errorOrDefalutImage = R.drawable.loading_picture;

	public ChoosePartnerDetailAdater(Context context, List<Talk> data) {
		super(context, data);
		queue = Volley.newRequestQueue(mContext);
		imageloader = new ImageLoader(queue, new BitmapUtil.BitmapCache());
	}

	/**
	 * Replaces the held list by reference, without clearing the old one, then redraws.
	 */
	public void setDatas(List<Talk> data) {
		this.mDatas = data;
		this.notifyDataSetChanged();
	}

	public void addDatas(List<Talk> data) {
		// Entries equal to incoming ones (by Talk.equals) are removed first, then all incoming
		// ones are appended, so a repeated talk moves to the end instead of appearing twice.
		mDatas.removeAll(data);
		mDatas.addAll(data);
		this.notifyDataSetChanged();
	}

	public List<Talk> getData() {
		return mDatas;
	}

	@Override
	public View getRawView(Context context, ViewGroup parent, int position) {
		Talk talk = mDatas.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		final int type = talk.getType();
		if (type <= TYPE_ONE)
			return inflater.inflate(R.layout.item_talk_1, parent, false);
		else if (type == TYPE_TWO)
			return inflater.inflate(R.layout.item_talk_2, parent, false);
		else if (type == TYPE_THREE)
			return inflater.inflate(R.layout.item_talk_3, parent, false);
		return inflater.inflate(R.layout.item_talk_4, parent, false);
	}

	@Override
	public ViewHolder initHolder(View view, int position) {
		final Talk talk = mDatas.get(position);
		int type = talk.getType();
		ViewHolder holder = new ViewHolder();
		// Sized for the largest layout. Type 0 or less fills slot 0, type 1 slots 0 to 1, type 2
		// slots 0 to 2, and anything higher all four; the other slots stay null.
		holder.images = new NetworkImageView[4];
		// Each branch's ids belong to one layout, so it must match the layout that getRawView
		// inflated for the same type.
		if (type <= TYPE_ONE) {
			holder.images[0] = (NetworkImageView) view.findViewById(R.id.imv_item_talk_1);
			holder.content = (TextView) view.findViewById(R.id.tv_content_item_talk_1);
			holder.day = (TextView) view.findViewById(R.id.tv_day_item_talk_1);
			holder.month = (TextView) view.findViewById(R.id.tv_month_item_talk_1);
			holder.unflod = (TextView) view.findViewById(R.id.tv_unfold_item_talk_1);
		} else if (type == TYPE_TWO) {
			holder.images[0] = (NetworkImageView) view.findViewById(R.id.imv_item_talk_2);
			holder.images[1] = (NetworkImageView) view.findViewById(R.id.imv2_item_talk_2);
			holder.content = (TextView) view.findViewById(R.id.tv_content_item_talk_2);
			holder.day = (TextView) view.findViewById(R.id.tv_day_item_talk_2);
			holder.month = (TextView) view.findViewById(R.id.tv_month_item_talk_2);
			holder.unflod = (TextView) view.findViewById(R.id.tv_unfold_item_talk_2);
		} else if (type == TYPE_THREE) {
			holder.images[0] = (NetworkImageView) view.findViewById(R.id.imv_item_talk_3);
			holder.images[1] = (NetworkImageView) view.findViewById(R.id.imv2_item_talk_3);
			holder.images[2] = (NetworkImageView) view.findViewById(R.id.imv3_item_talk_3);
			holder.content = (TextView) view.findViewById(R.id.tv_content_item_talk_3);
			holder.day = (TextView) view.findViewById(R.id.tv_day_item_talk_3);
			holder.month = (TextView) view.findViewById(R.id.tv_month_item_talk_3);
			holder.unflod = (TextView) view.findViewById(R.id.tv_unfold_item_talk_3);
		} else {
			holder.images[0] = (NetworkImageView) view.findViewById(R.id.imv_item_talk_4);
			holder.images[1] = (NetworkImageView) view.findViewById(R.id.imv2_item_talk_4);
			holder.images[2] = (NetworkImageView) view.findViewById(R.id.imv3_item_talk_4);
			holder.images[3] = (NetworkImageView) view.findViewById(R.id.imv4_item_talk_4);
			holder.content = (TextView) view.findViewById(R.id.tv_content_item_talk_4);
			holder.day = (TextView) view.findViewById(R.id.tv_day_item_talk_4);
			holder.month = (TextView) view.findViewById(R.id.tv_month_item_talk_4);
			holder.unflod = (TextView) view.findViewById(R.id.tv_unfold_item_talk_4);
		}
		return holder;
	}

	@Override
	public void initView(ViewHolder holder, int position, View view, ViewGroup parent, Talk item) {
		if (holder == null) {
			return;
		}
		int type = item.getType();
		if (type < TYPE_ONE)
			holder.images[0].setVisibility(View.GONE);
		// Binds one thumbnail per picture, and each click listener carries its index so the viewer
		// opens at that picture. Type 2 runs i from 0 to 2, type 9 stops at 3 because of the i < 4
		// cap, and -1 runs none. getUrls() must hold at least min(type+1, 4) entries.
		for (int i = 0; i <= type && i < 4; i++) {
			holder.images[i].setDefaultImageResId(errorOrDefalutImage);
			holder.images[i].setErrorImageResId(errorOrDefalutImage);
			holder.images[i].setImageUrl(item.getUrls().get(i).getSmallUrl(), imageloader);
			// 点击查看图片
			holder.images[i].setOnClickListener(new LookPictureListener(item, i));
		}
		// A null content keeps whatever text the view already showed.
		if (item.getContent() != null) {
			holder.content.setText(item.getContent());
		}

		// 展开
		showUnfoldText(holder.content, position, holder.unflod);
		// A -1 in any date part means the talk has no date, and the day and month views are left
		// unchanged.
		if (item.getYear() != -1 && item.getMonth() != -1 && item.getDay() != -1) {
			Calendar today = Calendar.getInstance();
			Calendar talkDate = Calendar.getInstance();
			// Calendar months count from 0, so talk month 5 is set as 4. Both calendars keep the
			// current time of day, so the difference lands near a multiple of 86400000 ms, and
			// rounding absorbs a daylight-saving hour.
			talkDate.set(item.getYear(), item.getMonth() - 1, item.getDay());
			// Whole days between the talk and today: two days back is shown as "前天".
			int distanceDay = (int) Math.round((today.getTimeInMillis() - talkDate.getTimeInMillis()) / 86400000d);
			// A future date gives a negative distance and falls through to the numeric form below.
			if (distanceDay == 0) {
				holder.day.setText("今天");
				holder.month.setText("");
			} else if (distanceDay == 1) {
				holder.day.setText("昨天");
				holder.month.setText("");
			} else if (distanceDay == 2) {
				holder.day.setText("前天");
				holder.month.setText("");
			} else {
				// Months below 10 get a leading zero: month 5 shows "05月", month 11 shows "11月".
				holder.month.setText("" + (item.getMonth() > 9 ? item.getMonth() : ("0" + item.getMonth()))
						+ "月");
				holder.day.setText(formatDate(item.getDay()));
			}
		}
	}

	/**
	 * Pads the day to two digits: 7 gives "07", 23 gives "23".
	 */
	private String formatDate(int day) {
		if (day < 10) {
			return "0" + day;
		} else {
			return "" + day;
		}
	}

	// 当view加载完后获取文本行数，根据行数来设置展开收起标签显示
	private void showUnfoldText(final TextView content, final int position, final TextView unFold) {
		// getLayout() is null until the text is measured, so the check runs after layout. A null
		// layout just returns; otherwise the listener removes itself, as each bind adds its own.
		ViewTreeObserver vto = content.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int lineCount;
				Layout layout = content.getLayout();
				if (layout == null)
					return;
				content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The position is checked again because the held list may have been replaced or
				// shortened between the bind and this layout pass.
				if (position >= 0 && position < mDatas.size()) {
					if (mDatas.get(position).isUnFlod()) {
						// 30 lines is the expanded cap and must match unFoldListener. setMaxLines and
						// setText always ask for a new layout, so each is set only when it changes.
						if (content.getMaxLines() != 30)
							content.setMaxLines(30);
						unFold.setVisibility(View.VISIBLE);
						if (!"收起".contentEquals(unFold.getText()))
							unFold.setText("收起");
						unFold.setOnClickListener(new unFoldListener(position, content, unFold));
					} else {
						// Folded text is capped at 6 lines, so exactly 6 lines with an ellipsis on
						// the last one means text was cut, and the toggle is offered. Any other
						// line count hides it.
						lineCount = layout.getLineCount();
						if (lineCount == 6) {
							if (layout.getEllipsisCount(lineCount - 1) > 0) {
								unFold.setVisibility(View.VISIBLE);
								unFold.setOnClickListener(new unFoldListener(position, content, unFold));
							}
						} else {
							unFold.setVisibility(View.GONE);
						}
						if (content.getMaxLines() != 6)
							content.setMaxLines(6);
					}
				}
			}
		});
	}

	/**
	 * images has four slots, and only those for the layout's own pictures are filled; unflod is
	 * the fold/unfold toggle label.
	 */
	class ViewHolder {
		NetworkImageView[] images;
		TextView content;
		TextView day;
		TextView month;
		TextView unflod;
	}

	/**
	 * Flips the unFlod flag on the Talk itself, so showUnfoldText restores the same state on the
	 * next bind. Expanding lifts the cap to 30 lines and drops the ellipsis; folding returns to 6
	 * lines that end in an ellipsis.
	 */
	class unFoldListener implements View.OnClickListener {
		int position;
		TextView textview;
		TextView unFold;

		public unFoldListener(int position, TextView view, TextView unFold) {
			super();
			this.position = position;
			this.textview = view;
			this.unFold = unFold;
		}

		@Override
		public void onClick(View v) {
			// The talk is looked up by the stored position when the click happens, so it reflects
			// the list held at that time.
			if (!mDatas.get(position).isUnFlod()) {
				textview.setMaxLines(30);
				textview.setEllipsize(null);
				unFold.setText("收起");
				mDatas.get(position).setUnFlod(true);
			} else {
				textview.setMaxLines(6);
				textview.setEllipsize(TextUtils.TruncateAt.END);
				unFold.setText("展开");
				mDatas.get(position).setUnFlod(false);
			}
			textview.invalidate();
		}
	}

	/**
	 * Opens the full-size viewer: position is the tapped picture's index, and uris lists the big
	 * URL of every picture in the talk, in order.
	 */
	class LookPictureListener implements View.OnClickListener {
		private Talk talk;
		private int position;

		public LookPictureListener(Talk talk, int position) {
			this.talk = talk;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, PictureLookActivity.class);
			ArrayList<Talk.TalkBitmapUrl> list = (ArrayList<Talk.TalkBitmapUrl>) talk.getUrls();
			List<String> list_url = new ArrayList<String>();
			for (Talk.TalkBitmapUrl b : list) {
				list_url.add(b.getBigUrl());
			}
			intent.putExtra("position", position);
			intent.putStringArrayListExtra("uris", (ArrayList<String>) list_url);
			mContext.startActivity(intent);
		}
	}
}
