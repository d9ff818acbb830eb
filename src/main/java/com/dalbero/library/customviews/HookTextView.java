/*
 * A TextView that lets one ViewEventListener draw first and decide whether the TextView's own
 * drawing follows.
 */
package com.dalbero.library.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose drawing a ViewEventListener can add to or replace.
 */
public class HookTextView extends TextView {

    private ViewEventListener eventListener;

    public HookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(ViewEventListener listener) {
        eventListener = listener;
        // Redraws at once so a new or removed listener shows without waiting for another change.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (eventListener == null || eventListener.onDraw(this, canvas)) {
            super.onDraw(canvas);
        }
    }
}
