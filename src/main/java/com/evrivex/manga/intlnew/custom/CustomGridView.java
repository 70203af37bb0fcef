package com.evrivex.manga.intlnew.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * This class is used to make gridview unscrollable and expanded vertical to get maximum length of gridview
 */
public class CustomGridView extends GridView {



    public CustomGridView(Context context, AttributeSet attrs){super(context, attrs);}

    public CustomGridView(Context context){super(context);}

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {super(context,attrs, defStyle);}




    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // MeasureSpec packs the size into 30 bits, so MAX_VALUE>>2 is used. AT_MOST lets the grid
        // measure every row at full height instead of scrolling.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }


}
