// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview), which is not served here. It hands on
// to the served PhotoView 1.2.4 (uk.co.senab.photoview), which does the zooming and tap detection.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoView extends uk.co.senab.photoview.PhotoView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(final OnPhotoTapListener listener) {
        setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                listener.onPhotoTap((ImageView) view, x, y);
            }
        });
    }

    // Version 1 reports a tap outside the photo as a view tap.
    public void setOnOutsidePhotoTapListener(final OnOutsidePhotoTapListener listener) {
        // Takes the view-tap slot, replacing any view-tap listener; PhotoView 2 keeps the two
        // listeners separate.
        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.onOutsidePhotoTap((ImageView) view);
            }
        });
    }
}
