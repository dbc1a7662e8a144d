package com.lantatro.draw.iron.flash;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The viewer's pager. The viewers clear currentPhotoView when another page is selected.
 */
public class PhotoViewPager extends ViewPager {
    public View currentPhotoView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
