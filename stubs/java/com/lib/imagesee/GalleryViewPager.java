// Stand-in for the image-viewer library (com.lib.imagesee), which no registry serves: a pager of full-screen pictures.
package com.lib.imagesee;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GalleryViewPager extends ViewPager {
    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
