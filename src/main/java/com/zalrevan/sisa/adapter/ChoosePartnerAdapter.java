/*
 * Binds Guide rows into the partner-choice list through MyBaseAdapter's steps: getRawView inflates
 * the row, initHolder looks up its child views and initView fills them. Portraits load through a
 * Volley ImageLoader backed by a BitmapCache, both created and owned by this adapter. The isMajor
 * and isGuider flags, fixed at construction, decide whether guides with active grade 0 are hidden.
 */
package com.zalrevan.sisa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Guide;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.widget.CircleImageView;

import java.util.List;

/**
 * 单个导游item
 * 
 */
public class ChoosePartnerAdapter extends MyBaseAdapter<ChoosePartnerAdapter.ViewHolder, Guide> {

	private ImageLoader imageLoad;
	private RequestQueue queue;
	private boolean isMajor;
	private boolean isGuider;

	/**
	 * Creates a new Volley request queue for this adapter, and the ImageLoader uses it with a
	 * BitmapCache instance made here.
	 */
	public ChoosePartnerAdapter(Context context, boolean isMajor, boolean isGuider) {
		super(context);
		this.isMajor = isMajor;
		this.isGuider = isGuider;
		queue = Volley.newRequestQueue(context);
		imageLoad = new ImageLoader(queue, new BitmapUtil.BitmapCache());
	}

	/**
	 * Replaces the rows. The list passed in earlier is cleared before the swap, so a caller still
	 * holding that list sees it empty; the list already held is kept as it is.
	 */
	public void setDatas(List<Guide> data) {
		if (mDatas == null) {
			mDatas = data;
		} else if (mDatas != data) {
			mDatas.clear();
			mDatas = data;
		}
		notifyDataSetChanged();
	}

	public List<Guide> getDatas() {
		return mDatas;
	}

	/**
	 * Appends to the held list in place, so a list given earlier to setDatas grows too; with no
	 * list held yet, the given one is adopted as it is.
	 */
	public void addDatas(List<Guide> data) {
		if (mDatas == null) {
			mDatas = data;
		} else
			mDatas.addAll(data);
	}

	@Override
	public View getRawView(Context context, ViewGroup parent, int position) {
		return LayoutInflater.from(mContext).inflate(R.layout.item_choose_partner, parent, false);
	}

	@Override
	public ViewHolder initHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		holder.background = (LinearLayout) view.findViewById(R.id.item_backgroud); 
		holder.avatar = (CircleImageView) view.findViewById(R.id.image_item_choose_partner); 
		holder.name = (TextView) view.findViewById(R.id.name_item_choose_partner); 
		holder.bar = (RatingBar) view.findViewById(R.id.ratingbar_item_choose_partner); 
		holder.noGrade = (TextView) view.findViewById(R.id.no_grade_item_choose_partner); 
		holder.isLine = (TextView) view.findViewById(R.id.isline_item_choose_partner); 
		holder.isAuthentication = (ImageView) view.findViewById(R.id.renzheng_item_choose_partner); 
		holder.grade_num = (TextView) view.findViewById(R.id.name_grade_item_choose_partner);
		return holder;
	}

	@Override
	public void initView(ViewHolder holder, int position, View view, ViewGroup parent, Guide item) {
		
		// Reads the Guide from mDatas by position, so position must be within the held list.
		Guide g = mDatas.get(position); 
		// 未认证的导游在此模式下隐藏
		if (isMajor && isGuider && g.getActive_grade() == 0) {
			holder.background.setVisibility(View.GONE);
		} else {
			holder.background.setVisibility(View.VISIBLE);
			// Grade 1 shows the certification badge and grade 0 hides it with INVISIBLE, keeping
			// its space; any other value leaves the badge's visibility unchanged.
			if (g.getActive_grade() == 1) {
				holder.isAuthentication.setVisibility(View.VISIBLE);
			} else if (g.getActive_grade() == 0) {
				holder.isAuthentication.setVisibility(View.INVISIBLE);
			}
			// The two trailing spaces keep a gap between the name and the sex icon drawn to its
			// right.
			holder.name.setText(g.getGuide_name() + "  ");
			// Only a non-null portrait URL is requested; default_avatar shows while it loads and
			// if the load fails.
			if (g.getGuide_portrait() != null) {
				 ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.avatar, 
				              R.drawable.default_avatar, R.drawable.default_avatar);
				 imageLoad.get(g.getGuide_portrait(), listener); 
			}
			// Sex 1 puts the man icon to the right of the name and 2 the woman icon; other values
			// leave the drawables unchanged.
			if (g.getSex() == 1) {
				holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.man, 0);
			} else if (g.getSex() == 2) {
				holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.woman, 0);
			}
			// Online tag 0 gives the offline label and icon, 1 the online ones; any other value
			// changes neither.
			if (g.getOnline_tag() == 0) {
				holder.isLine.setText("离线");
				holder.isLine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outline, 0, 0, 0);
			} else if (g.getOnline_tag() == 1) {
				holder.isLine.setText("在线");
				holder.isLine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online, 0, 0, 0);
			}
			float score = g.getScore();

			// A score of exactly 0 counts as unrated, and the text replaces the rating bar; any
			// other value, e.g. 4.5, is set as the bar's rating.
			if (score == 0) {
				holder.noGrade.setVisibility(View.VISIBLE);
				holder.bar.setVisibility(View.GONE);
			} else {
				holder.noGrade.setVisibility(View.GONE);
				holder.bar.setVisibility(View.VISIBLE);
				holder.bar.setRating(score);
			}
			// With no raters the count is hidden but keeps its space; otherwise 12 raters reads as
			// "12人评分".
			if (g.getScore_num() == 0) {
				holder.grade_num.setVisibility(View.INVISIBLE);
			} else {
				holder.grade_num.setVisibility(View.VISIBLE);
				holder.grade_num.setText(g.getScore_num() + "人评分");
			}
		}
	}

	/**
	 * Keeps the row's child views found once in initHolder, so initView does no lookups.
	 */
	class ViewHolder {
		LinearLayout background;
		CircleImageView avatar;
		TextView name;
		RatingBar bar;
		TextView noGrade;
		TextView isLine; 
		TextView grade_num;
		ImageView isAuthentication;
	}
}
