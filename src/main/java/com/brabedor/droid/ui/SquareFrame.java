/*
 * Measures the frame with the width spec standing in for the height spec, so height follows width:
 * an exact width of 120px gives a 120px-tall frame.
 */
package com.brabedor.droid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A {@link FrameLayout} that always measures as a square. */
public final class SquareFrame extends FrameLayout {

    public SquareFrame(Context context) { super(context); }
    public SquareFrame(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
