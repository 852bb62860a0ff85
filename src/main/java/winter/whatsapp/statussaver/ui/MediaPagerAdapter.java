/*
 * Supplies ViewPager pages for a full-screen viewer, one per SaverItem, building a page only for
 * file items of type 0. Images load into a zoomable PhotoView whose taps, inside or outside the
 * photo, go to the TapListener. Videos show a thumbnail and a play button that swaps in a
 * MediaVideoPlayer, and currentPlayer remembers the last player started so pauseVideo can pause
 * it. After the caller removes an entry from the shared list, removeItem drops its page and
 * refresh rebuilds the rest, because getItemPosition marks every page as changed.
 */
package winter.whatsapp.statussaver.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.utils.Logger;
import winter.whatsapp.statussaver.videoplayer.MediaVideoPlayer;

public class MediaPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Held by reference, so the caller's edits to the list show up here, and getCount reads its
     * size on each call.
     */
    private List<SaverItem> files;
    private TapListener tapListener;
    /**
     * Only the most recently started player is kept. Players on other pages are not tracked.
     */
    private MediaVideoPlayer currentPlayer;

    public MediaPagerAdapter(Context context, List<SaverItem> files, TapListener toggleFullscreen) {
        this.files = files;
        this.context = context;
        tapListener = toggleFullscreen;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Does nothing until a video has been started on some page.
     */
    public void pauseVideo() {
        if (currentPlayer != null) {
            currentPlayer.pausePlayback(false);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        Logger.debug("instantiateItem pos " + position + " type: " + files.get(position).getType());
        if (files.get(position).getType() == 0) {
            View layout = inflater.inflate(R.layout.gallery_preview_layout, null);
            PhotoView imageView = layout.findViewById(R.id.photo_view);
            ImageView playButton = layout.findViewById(R.id.preview_play_button);
            MediaVideoPlayer player = layout.findViewById(R.id.media_player);
            player.setMediaPlayerInterface(new MediaVideoPlayer.MediaPlayerListener() {
                @Override
                public void onBackRequested() {

                }
            });
            // The context is cast to Activity, so the adapter must be built with an Activity.
            player.setActivity((Activity) context);
            if (files.get(position).getFilesInfo().isVideo()) {
                playButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                // The thumbnail is loaded from the video's own path.
                Glide.with(context).load(files.get(position).getFilesInfo().filePath).into(imageView);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Loading starts only on a tap, so swiping past a video does not open it.
                        player.loadVideo(files.get(position).getFilesInfo().filePath);
                        playButton.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        player.setVisibility(View.VISIBLE);
                        currentPlayer = player;
                    }
                });
            } else {
                player.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                Glide.with(context).load(files.get(position).getFilesInfo().filePath).into(imageView);
                imageView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
                    @Override
                    public void onOutsidePhotoTap(ImageView imageView) {
                        if (tapListener != null) {
                            tapListener.onTap();
                        }
                    }
                });
                imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView view, float x, float y) {
                        if (tapListener != null) {
                            tapListener.onTap();
                        }
                    }
                });
            }
            ((ViewPager) container).addView(layout);
            // The layout itself is the page key, which isViewFromObject compares by identity.
            return layout;
        }
        return null;
    }

    /**
     * Drops the page of a file the caller has already taken out of the list.
     */
    public void removeItem(ViewGroup container, int position, View page) {
        // A null page was never built, so there is nothing to remove.
        if (page != null) {
            destroyItem(container, position, page);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which keeps the
     * pages aligned with the list after removals.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface TapListener {
        void onTap();
    }
}
