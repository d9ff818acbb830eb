/*
 * Binds product categories to tile views that show an icon with an optional mask and check icon,
 * with state kept per category id in checkedHash. getView reuses recycled views through a
 * ViewHolder and tags the check icon with the bound category id. It sets mask and check visibility
 * from the map, and both show only when the id maps to false. Tapping a tile whose check icon is
 * visible stores true for that id and hides both. A listener is told whenever the last position is
 * bound.
 */
package com.dalbero.tvdshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.data.ProductCategory;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ProductCategory> categories;
	private CompoundButton.OnCheckedChangeListener changedListener;
	/**
	 * Maps category id to state; an absent id and true both leave the tile unmasked, while false
	 * masks it.
	 */
	private HashMap<Integer, Boolean> checkedHash;
	private ImageLoader imageLoader;
	private OnLastItemCreated lastItemListener;
	private View latestView;
	
	public OnLastItemCreated getLastItemListener() {
		return lastItemListener;
	}

	public void setLastItemListener(OnLastItemCreated lastItemListener) {
		this.lastItemListener = lastItemListener;
	}

	/**
	 * Marks each given id true on top of earlier entries without clearing them; tiles change only
	 * when next bound, for example after notifyDataSetChanged.
	 */
	public void setCheckedItem(ArrayList<Integer> checkedItem) {
		for (int i = 0; i < checkedItem.size(); i++) {
			checkedHash.put(checkedItem.get(i), true);
		}
	}
	
	public CategoryAdapter(Context context, ArrayList<ProductCategory> categories, ImageLoader imageLoader) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.categories = categories;
		this.imageLoader = imageLoader;
		this.checkedHash = new HashMap<Integer, Boolean>();
		this.changedListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Integer id = (Integer)buttonView.getTag();
				checkedHash.put(id, isChecked);
				Application.getInstance().writeLog("set " + id + " " + isChecked);
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the category id rather than the position.
		return categories.get(position).getId();
	}

	/**
	 * False when the category is null or its id has no entry; otherwise the stored value.
	 */
	public boolean isItemChecked(int position) {
		boolean ret = false;
		ProductCategory cate = categories.get(position); 
		if (cate != null && checkedHash.containsKey(cate.getId())) {
			ret = checkedHash.get(cate.getId());
		}
		return ret;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		ProductCategory cate = categories.get(position);
		final ViewHolder clickHolder;
		
		// Only freshly inflated views get a holder and click listener; recycled views reuse both
		// through their tag.
		if (ret == null) {
			ret = inflater.inflate(R.layout.register_category_view, null);
			ViewHolder holder = new ViewHolder();
			holder.icon = ret.findViewById(R.id.category_image);
			holder.mask = ret.findViewById(R.id.category_mask);
			holder.checkIcon = ret.findViewById(R.id.category_check);
			ret.setTag(holder);
			clickHolder = holder;
			ret.setOnClickListener(new View.OnClickListener() {
				
				// Acts only on a masked tile and never sets an id back to false; the id comes from
				// the check icon tag, so it follows the category the view is bound to now.
				@Override
				public void onClick(View v) {
					// The map is updated with the view, so the next bind keeps the change.
					if (clickHolder.checkIcon.getVisibility() == View.VISIBLE) {
						checkedHash.put((Integer) clickHolder.checkIcon.getTag(), true);
						clickHolder.mask.setVisibility(View.GONE);
						clickHolder.checkIcon.setVisibility(View.GONE);
					}
				}
			});
		}
		else {
			clickHolder = (ViewHolder)ret.getTag();
		}
		
		// Re-tagged on every bind so a recycled view's click handler reads the current category
		// id.
		clickHolder.checkIcon.setTag(Integer.valueOf(cate.getId()));
		imageLoader.loadImage(context, cate.getIconUrl(), clickHolder.icon);
		
		if (checkedHash.containsKey(cate.getId())) {
			if (checkedHash.get(cate.getId())) {
				clickHolder.mask.setVisibility(View.GONE);
				clickHolder.checkIcon.setVisibility(View.GONE);
			}
			else {
				clickHolder.mask.setVisibility(View.VISIBLE);
				clickHolder.checkIcon.setVisibility(View.VISIBLE);
			}
		}
		else {
			clickHolder.mask.setVisibility(View.GONE);
			clickHolder.checkIcon.setVisibility(View.GONE);
		}
		
		if (clickHolder.checkIcon.getVisibility() == View.VISIBLE) {
			
		}
		
		latestView = ret;
		
		// Runs on every bind of the final position, so scrolling back to the end calls the
		// listener again.
		if (position == categories.size() - 1 && lastItemListener != null) {
			lastItemListener.onLastItemCreated();
		}
		
		return ret;
	}

	public View getLatestView() {
		return latestView;
	}

	static class ViewHolder {
		ImageView icon;
		View mask;
		ImageView checkIcon;
	}
}
