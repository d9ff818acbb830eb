package com.dalbero.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Positions a view by its margins, for layouts whose sizes are set in code before they are laid
 * out. The view's layout params must be MarginLayoutParams.
 */
public class ViewWrapper {

    private final View view;

    public ViewWrapper(View view) {
        this.view = view;
    }

    /**
     * The wrapped view must be a TextView.
     */
    public void setText(String text) {
        ((TextView) view).setText(text);
    }

    public void setTopMargin(int margin) {
        margins().topMargin = margin;
        view.requestLayout();
    }

    /**
     * Centres the view horizontally in the part of the parent between leftMargin and rightMargin.
     */
    public void alignMiddleOf(View parent, int leftMargin, int rightMargin) {
        measure(view, view.getContext());
        int space = sizeOf(parent.getLayoutParams().width, parent.getWidth()) - leftMargin - rightMargin;
        margins().leftMargin = leftMargin + (space - view.getMeasuredWidth()) / 2;
        view.requestLayout();
    }

    /**
     * Centres the view vertically in the part of the parent between topMargin and bottomMargin.
     */
    public void alignMiddleVerticalOf(View parent, int topMargin, int bottomMargin) {
        measure(view, view.getContext());
        int space = sizeOf(parent.getLayoutParams().height, parent.getHeight()) - topMargin - bottomMargin;
        margins().topMargin = topMargin + (space - view.getMeasuredHeight()) / 2;
        view.requestLayout();
    }

    /**
     * Measures the text at its natural size, no wider than the screen, so getMeasuredWidth and
     * getMeasuredHeight can be read before layout.
     */
    public static void measureTextView(TextView textView, Context context) {
        measure(textView, context);
    }

    private static void measure(View view, Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * A size set in the layout params wins over the laid-out one, which is still 0 before layout.
     */
    private static int sizeOf(int paramSize, int laidOutSize) {
        return paramSize > 0 ? paramSize : laidOutSize;
    }

    private ViewGroup.MarginLayoutParams margins() {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }
}
