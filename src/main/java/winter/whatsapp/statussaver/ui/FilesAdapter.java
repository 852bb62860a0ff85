/*
 * Feeds a RecyclerView grid with SaverItem rows, where type 0 is a saved status file and any other
 * type is an ad. Every row uses one layout, and ItemViewHolder.bind shows either the thumbnail
 * with its badges or the ad view and hides the other. The selection lives in selectedFiles, which
 * the adapter and its holders share: holders add and remove files on tap in selection mode, and
 * selectAll and setSelectionMode rewrite it. Taps, long presses and every bind are reported to the
 * ItemEventListener with the adapter position.
 */
package winter.whatsapp.statussaver.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.polestar.ad.AdViewBinder;
import com.polestar.ad.adapters.AdAdapter;
import com.polestar.ad.adapters.FuseAdLoader;

import java.util.ArrayList;
import java.util.List;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.model.FilesInfo;
import winter.whatsapp.statussaver.utils.Logger;
import winter.whatsapp.statussaver.utils.RemoteConfig;

public class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ItemEventListener listener;
    private LayoutInflater inflater;
    private List<SaverItem> items;
    private boolean selectionMode = false;
    /**
     * Matched through FilesInfo.equals, so a file stays selected by its path even after the item
     * list is replaced.
     */
    private List<FilesInfo> selectedFiles = new ArrayList<>();


    public FilesAdapter(Context context, ItemEventListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Clears first, so passing false deselects everything. Passing true selects every file row and
     * skips the ad rows.
     */
    public void selectAll(Boolean select) {
        selectedFiles.clear();
        if (select && items != null) {
            for (SaverItem item: items) {
                if (item.getType() == 0) {
                    selectedFiles.add(item.getFilesInfo());
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the selection but does not notify, so rows show the new mode only once they are
     * rebound.
     */
    public void setSelectionMode(boolean selectable) {
        selectionMode = selectable;
        selectedFiles.clear();
    }

    public void setItems(List<SaverItem> fileList) {
        items = fileList;
        super.notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so later taps change what the caller holds.
     */
    public List<FilesInfo> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.file_grid_item, parent, false), listener, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(items.get(position));
        Logger.debug("onBindViewHolder " + position);
        // Reported after the row is bound, once per bind, including rebinds of recycled holders.
        if (listener != null) {
            listener.onItemBound(position);
        }
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView thumbnail;
        private ImageView videoBadge;
        private ImageView w4bBadge;
        private CheckBox checkBox;
        private final ItemEventListener listener;
        private View selectedCover;
        private FrameLayout adContainer;
        private FilesInfo currentFile;
        private AdAdapter currentAd;
        private View adView;

        ItemViewHolder(View itemView, ItemEventListener listener, int viewType) {
            super(itemView);
            this.listener = listener;
            thumbnail = itemView.findViewById(R.id.iv_album_content_image);
            checkBox = itemView.findViewById(R.id.check_box);
            videoBadge = itemView.findViewById(R.id.video_badge);
            w4bBadge = itemView.findViewById(R.id.w4b_badge);
            adContainer = itemView.findViewById(hot.whatsapp.save.status.saverstatus.R.id.ad_container);
            selectedCover = itemView.findViewById(R.id.selected_cover);
            itemView.setOnClickListener(this);
            // The checkbox ignores its own taps, so every tap reaches onClick, which toggles the
            // box together with the selection list.
            checkBox.setClickable(false);
            itemView.setOnLongClickListener(this);
        }

        public void bind(SaverItem item) {
            // Both fields are reset because holders are recycled. onClick tells an ad row from a
            // file row by which field is set.
            currentFile = null;
            currentAd = null;
            boolean selected;
            if (item.getType() == 0) {
                currentFile = item.getFilesInfo();
                Glide.with(thumbnail).load(item.getFilesInfo().filePath).into(thumbnail);
                thumbnail.setVisibility(View.VISIBLE);
                // Checked against selectedFiles on every bind, because a recycled holder may have
                // shown a different file.
                selected = selectedFiles.contains(item.getFilesInfo());
                checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                checkBox.setChecked(selected);
                // The cover is shown only when the file is selected and selection mode is on.
                selectedCover.setVisibility(selected && selectionMode ? View.VISIBLE : View.GONE);
                if (currentFile.isVideo()) {
                    videoBadge.setVisibility(View.VISIBLE);
                } else {
                    videoBadge.setVisibility(View.GONE);
                }
                if (currentFile.isWhatsAppBusiness()) {
                    w4bBadge.setVisibility(View.VISIBLE);
                } else {
                    w4bBadge.setVisibility(View.GONE);
                }
                adContainer.setVisibility(View.GONE);
            } else {
                videoBadge.setVisibility(View.GONE);
                w4bBadge.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                thumbnail.setVisibility(View.INVISIBLE);
                adContainer.setVisibility(View.VISIBLE);
                selectedCover.setVisibility(View.GONE);
                // The previous ad is cleared before the new one is added, so the container holds
                // only this row's ad.
                adContainer.removeAllViews();
                currentAd = item.getAd();
                // Ad types that the loader renders itself build their own view. Other ads are
                // bound into a layout chosen by the alum_native_layout setting, where 2 picks the
                // second layout.
                if (FuseAdLoader.SELF_RENDERED_TYPES.contains(currentAd.getAdType())) {
                    adView = currentAd.getAdView(context, null);
                } else {
                    int layout = RemoteConfig.getLong("alum_native_layout") == 2 ? R.layout.album_native_ad_layout_2 : R.layout.album_native_ad_layout;
                    AdViewBinder bindingInfo = new AdViewBinder.Builder(layout)
                            .setIconImageId(R.id.ad_icon_image).setChoicesContainerId(R.id.ad_choices_container)
                            .setFlagId(R.id.ad_flag).setCtaId(R.id.ad_cta_text).setTitleId(R.id.ad_title).setSubtitleId(R.id.ad_subtitle_text)
                            .build();
                    adView = currentAd.getAdView(context, bindingInfo);
                }
                // A view can have only one parent, and an ad view may still sit in another row's
                // container. It is detached first, because addView throws on a view that already
                // has a parent.
                ViewParent parent = adView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(adView);
                }
                adContainer.addView(adView);
            }
        }

        @Override
        public void onClick(View v) {
            // Taps on ad rows are forwarded to the ad view and are not reported to the listener.
            if (currentAd != null) {//ad
                if (adView != null) {
                    adView.performClick();
                }
                return;
            }
            // In selection mode the tap toggles the file. The listener is called afterwards in
            // both modes, so it sees the updated selection.
            if (selectionMode && currentFile != null) {
                checkBox.setChecked(!checkBox.isChecked());
                if (checkBox.isChecked()) {
                    selectedFiles.add(currentFile);
                    selectedCover.setVisibility(View.VISIBLE);
                    Logger.debug("select " + currentFile.filePath);
                } else {
                    selectedFiles.remove(currentFile);
                    selectedCover.setVisibility(View.GONE);
                }
            }
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long presses on ad rows are consumed as clicks on the ad. File rows return whatever
            // the listener decides, or false when there is no listener.
            if (currentAd != null) {//ad
                if (adView != null) {
                    adView.performClick();
                }
                return true;
            }
            if (listener != null) {
                return listener.onItemLongClick(v, getAdapterPosition());
            }
            return false;
        }
    }
}
