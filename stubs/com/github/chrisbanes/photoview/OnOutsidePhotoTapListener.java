// Stand-in for PhotoView 2's listener (not served); PhotoView here hands on to PhotoView 1.2.4.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
