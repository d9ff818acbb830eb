/*
 * Lists wish-list items as Android list rows, each showing a name, title, price and a picture
 * fetched through the ImageLoader. Tapping a row's picture loads the product from the web service
 * and opens a detail fragment for it. Tapping a row's remove button asks for confirmation, then
 * calls the web service and, once it answers, removes the item from the list and notifies the
 * change listener. The list is the one the caller passed in, so removals also change the owner's
 * list. Rows are recycled through a holder kept in each view's tag.
 */
package com.dalbero.tvdshop.adapters;

import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbero.library.BaseFragment;
import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.OnShoppingCartChange;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.fragments.ProductDetailFragment;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;

import java.util.ArrayList;

public class WishListAdapter extends BaseAdapter
{
	private BaseFragment fragment; 
	/**
	 * The caller's own list, not a copy; getCount and getItem read it on every call, so a removal
	 * here shows on the next redraw.
	 */
	private ArrayList<ShoppingCartItem> items;
	private OnShoppingCartChange cartChangeListener;
	private ImageLoader imageLoader;
	
	public WishListAdapter(BaseFragment _fragment, ArrayList<ShoppingCartItem> _items,OnShoppingCartChange _cartChangeListener, ImageLoader _imageLoader)
	{
		fragment = _fragment;
		items = _items;
		cartChangeListener =_cartChangeListener;
		imageLoader = _imageLoader;
	}
	
	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids shift down by one for every row below a removed
		// item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		WishListHolder holder;
		// A null convertView means a brand-new row: it is inflated, wired with its click listener
		// and sized once; recycled rows skip all of this and reuse the holder from their tag.
		if (convertView == null) 
		{
			convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.wish_list_item, null);
			
			holder = new WishListHolder();
			holder.image = convertView.findViewById(R.id.cart_item_icon);
			holder.name = convertView.findViewById(R.id.cart_item_name);
			holder.price = convertView.findViewById(R.id.cart_item_price);
			holder.removeItem = convertView.findViewById(R.id.cart_item_remove);
			holder.title = convertView.findViewById(R.id.cart_item_title);
			
			View imageContainer = convertView.findViewById(R.id.wish_list_image_container);
			
			convertView.setTag(holder);
			// The image container gets the same holder as the row, so the click reads whichever
			// item was bound to the row most recently, not the item at inflation time.
			imageContainer.setTag(holder);
			imageContainer.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					final WishListHolder clickHolder = (WishListHolder) view.getTag();
					
					// The product is looked up by id, and the response data is cast to
					// ProductResponse before its product is handed to a new detail fragment.
					Application.getInstance().getWebService().loadProduct(clickHolder.item.getProductId(), new OnWebServiceResponse() 
					{
						
						@Override
						public void onResponse(WebServiceResponse response, Object data)
						{
							ProductResponse productResponse = (ProductResponse) data;
							Product product = productResponse.getProduct();
							
							ProductDetailFragment openFragment = ProductDetailFragment.newInstance(product);
							fragment.replaceFragment(openFragment, R.id.home_container, true);
						}
					});
				}
			});
			
			// resize image
			Display display = fragment.getActivity().getWindowManager().getDefaultDisplay(); 
			Point size = new Point();
			display.getSize(size);
			
			// The image is half the screen width, and its height keeps the 804:750 proportion: on
			// a 1080-pixel-wide screen the width is 540, the ratio 0.72, and the height
			// (int)578.88 = 578.
			int width = size.x / 2;
			float ratio = width / 750f;
			
			holder.image.getLayoutParams().width = width;
			holder.image.getLayoutParams().height = (int)(804 * ratio);
		}
		else 
		{
			holder  = (WishListHolder)convertView.getTag();
		}
		
		final ShoppingCartItem item = items.get(position);
		
		
		holder.name.setText(item.getProductName());
		// Must be set on every bind, recycled or not, because the image click listener reads the
		// item from the holder.
		holder.item = item;
		imageLoader.loadImage(fragment.getContext(), item.getPictureUrl(), holder.image);
		Application.applyMoneyText(holder.price, item.getProductPrice());
		holder.title.setText(item.getProductTitle());
		
		// The current position is stored on the button at each bind, and the dialog callback reads
		// it again only once the user confirms.
		holder.removeItem.setTag(position);
		holder.removeItem.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View view)
			{
				Application.getInstance().alert("alert_wishlist_remove", "alert_button_cancel", "alert_button_ok", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only the positive button acts; cancel or dismissal leaves the list
						// untouched.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							final ShoppingCartItem  item = items.get((Integer)view.getTag());
							
							Application.getInstance().getWebService().updateWishListItem(item.getProductId(), new OnWebServiceResponse() 
							{
								@Override
								public void onResponse(WebServiceResponse response, Object data) 
								{
									// The list changes only after the web service responds, and
									// onChanged then lets the owner refresh the display.
									items.remove(item);
									cartChangeListener.onChanged();
								}
							});
						}
					}
				});
			}
		});
		
		return convertView;
	}
	
	/**
	 * Caches one row's child views and its bound item, so binding avoids repeated findViewById
	 * calls.
	 */
	static class WishListHolder
	{
		ShoppingCartItem item;
		ImageView image;
		TextView name;
		TextView price;
		TextView title;
		Button removeItem;
		
	}
}
