/*
 * Turns a list of ProductOption entries into color swatches, reading each option's text as a hex
 * color. The list passed in is kept as is and read by getCount and getItem, so the ArrayAdapter
 * base, built with only a layout, holds no items of its own. getView and getDropDownView both
 * inflate color_option_item when no view is recycled and fill its color ImageView with a 30x30
 * bitmap of the parsed color. getBackground is a separate static helper that builds a 2x2 bitmap
 * of one color.
 */
package com.dalbero.tvdshop.adapters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ProductOption;

import java.util.ArrayList;

public class ColorOptionAdapter extends ArrayAdapter {
    private Fragment fragment;
    private ArrayList<ProductOption> options;

    public ColorOptionAdapter(Fragment fragment, ArrayList<ProductOption> options) {
        super(fragment.getActivity(), R.layout.color_option_item);
        this.fragment = fragment;
        this.options = options;
    }

    @Override
    public int getCount() {
        return this.options.size();
    }

    @Override
    public Object getItem(int i) {
        return this.options.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.color_option_item, null);
        }

        int color;

        // The text is hex without '#'. It is parsed as a long so 8-digit values like "FF00FF00"
        // fit before the cast to int. Six digits such as "#FF0000" carry no alpha, so they are
        // made opaque.
        String hex = options.get(position).getText().replace("#", "");
        // For example, "FF0000" parses to 0x00FF0000 and the OR makes it opaque 0xFFFF0000, while
        // "80FF0000" keeps its 0x80 alpha. Text that is not hex makes parseLong throw
        // NumberFormatException.
        color = (int) Long.parseLong(hex, 16);
        if (hex.length() <= 6) color |= 0xFF000000;
        ImageView swatch = view.findViewById(R.id.color);
        // A new bitmap is made on every bind, and eraseColor fills all of its pixels with the
        // color.
        Bitmap swatchBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        swatchBitmap.eraseColor(color);
        swatch.setImageBitmap(swatchBitmap);

        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        // Draws the same swatch as getView, for the rows of the open dropdown.
        if (view == null) {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.color_option_item, null);
        }

        String hex = options.get(position).getText().replace("#", "");
        int color = (int) Long.parseLong(hex, 16);
        if (hex.length() <= 6) color |= 0xFF000000;
        ImageView swatch = view.findViewById(R.id.color);
        Bitmap swatchBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        swatchBitmap.eraseColor(color);
        swatch.setImageBitmap(swatchBitmap);
        return view;
    }

    public static Bitmap getBackground(int bgcolor) {
        Bitmap bitmap = null;
        // Any failure while creating or drawing the bitmap returns null instead of throwing.
        try {
            bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(bgcolor);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }
}
