// Stand-in for com.daasuu.bl.BubbleLayout (the bubble-layout library is not served here): a plain
// FrameLayout without the bubble's outline and arrow.
package com.daasuu.bl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    public BubbleLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
