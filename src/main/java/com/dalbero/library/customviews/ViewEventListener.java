package com.dalbero.library.customviews;

import android.graphics.Canvas;
import android.view.View;

/**
 * Lets code outside a view take part in its drawing.
 */
public interface ViewEventListener {

    /**
     * Called before the view draws itself. Return true to let the view draw its own content after
     * this, false when this listener has drawn everything.
     */
    boolean onDraw(View view, Canvas canvas);
}
