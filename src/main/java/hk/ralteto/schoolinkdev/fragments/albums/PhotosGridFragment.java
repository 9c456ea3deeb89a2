/*
 * Shows one album's photos in a grid and, if the album allows downloads, lets the user
 * multi-select photos and save them. onActivityCreated reads the album from the fragment arguments
 * and fetches /api/getAlbumPhotos into a list shared with PhotoGridAdapter. Selection runs on the
 * grid's choice mode: the options menu or a long press switches it to CHOICE_MODE_MULTIPLE_MODAL,
 * and the action-mode callbacks track checks and start downloads. Every change of mode or checks
 * is followed by notifyDataSetChanged, because getView reads the grid's mode and checked state. A
 * tap outside selection opens PhotosPagerFragment.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.media.PhotoAlbums;
import hk.ralteto.schoolinkdev.models.media.Photos;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class PhotosGridFragment extends BaseFragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AbsListView.MultiChoiceModeListener {

    public PhotoAlbums album;

    /**
     * Raw list of Photos shared by reference with the adapter and handed on to the pager fragment,
     * so all three read the same items.
     */
    public ArrayList photos;
    public DisplayImageOptions displayOptions;
    public PhotoGridAdapter adapter;


    public TextView descriptionView;
    public GridView gridView;

    public PhotosGridFragment() {
        // Makes sure the shared image loader exists
        ImageLoader.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_grid, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionView = view.findViewById(R.id.albumDescription);
        gridView = view.findViewById(R.id.albumGrid);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The album must be present in the fragment arguments; the title, description, download
        // rules and request ID all come from it.
        album = PhotoAlbums.fromBundle(getArguments());

        String descrption = album.description;

        // The description view is hidden when the text is null or has length 0.
        if (descrption != null && descrption.length() > 0) {
            descriptionView.setText(album.description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        setTitle(album.getAlbumName());

        photos = new ArrayList();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        displayOptions = builder.build();

        gridView.setOnItemClickListener(this);

        // Without allowDownload, no long-click listener, multi-choice callbacks or options menu
        // are installed, so the grid only opens photos.
        if (album.allowDownload) {
            gridView.setOnItemLongClickListener(this);
            gridView.setMultiChoiceModeListener(this);
            setHasOptionsMenu(true);
        }

        // The adapter also keeps the grid, since it reads the choice mode and checked positions
        // when drawing each cell.
        adapter = new PhotoGridAdapter(getActivity(), gridView, photos, displayOptions);
        gridView.setAdapter(adapter);

        int albumID = album.albumID;
        WeakHashMap<String,String> params = new WeakHashMap<>();
        // The album ID is sent as a decimal string, for example 42 becomes "42".
        params.put("albumID", Integer.toString(album.albumID));
        APIHttpClient.post("/api/getAlbumPhotos", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, final Object output) {
                JsonObject response = (JsonObject) output;

                // The list is filled only when the HTTP status is 200 and success is true; any
                // other result leaves the grid empty.
                if (httpStatusCode == 200) {

                    response.toString();

                    if (response.get("success").getAsBoolean()) {

                        // Photos.handlJsonArray converts the data array, and the items are
                        // appended to the shared list before the redraw is posted to the UI
                        // thread.
                        photos.addAll(Photos.handlJsonArray(response.getAsJsonArray("data")));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                }

            }

            @Override
            public void onException(int httpStatusCode, Exception e) {
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears fullscreen and forces non-fullscreen, in-screen layout every time this grid
        // resumes.
        final Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu before inflating this fragment's menu, so only its
        // own actions show.
        menu.clear();
        inflater.inflate(R.menu.photo_grid, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_photos:
                // The menu action only enters modal multi-choice mode; the redraw applies the
                // selection padding to the cells.
                gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                adapter.notifyDataSetChanged();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.photo_grid_selecting, menu);
        // Returning true lets the action mode start, showing the selection menu.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // False: the action menu needs no update after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_save_photos) {
            // Downloads begin only after the user confirms; cancelling leaves the selection and
            // action mode as they are.
            UIHelpers.showConfirmDialog(getActivity(), R.string.download_photo, R.string.download_photo_confirm, new Runnable() {
                public void run() {
                    SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();


                    // Walks every position in the list; SparseBooleanArray.get returns false for
                    // positions never checked, so those are skipped.
                    for (int i = 0; i < photos.size(); i++) {
                        if (checkedItems.get(i)) {
                            Photos photo = (Photos) photos.get(i);
                            // The file name is the album name plus the 1-based position. Example:
                            // position 0 of album "Trip" with extension jpg gives "Trip (1).jpg".
                            downloadFile(CloudFrontHelper.getCloudFrontUrl(getActivity(), photo.imageFull), album.getAlbumName() + " (" + (i + 1) + ")." + photo.getExtension());
                        }
                    }

                    // The mode is reset before finish(), so onDestroyActionMode then finds
                    // CHOICE_MODE_NONE and only redraws.
                    gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
                    adapter.notifyDataSetChanged();
                    actionMode.finish();
                }
            });
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Only while still selecting: setChoiceMode finishes the action mode, which ends here again.
        if (gridView.getChoiceMode() != GridView.CHOICE_MODE_NONE) {
            gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        }

        // The redraw removes the selection padding and overlays from the visible cells.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // The title is formatted with the current number of checked items, for example 3 when
        // three photos are selected.
        actionMode.setTitle(String.format(getString(R.string.select_photo_title), gridView.getCheckedItemCount()));
        // Unchecking the last photo leaves multi-choice mode, which in turn ends the action mode.
        if (gridView.getCheckedItemCount() == 0) {
            gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Outside selection, the pager opens at the tapped position over the same list.
        if (gridView.getChoiceMode() == GridView.CHOICE_MODE_NONE) {
            PhotosPagerFragment photosPagerFragment = new PhotosPagerFragment();
            photosPagerFragment.photos = photos;
            photosPagerFragment.position = position;
            pushFragment(photosPagerFragment);
        } else if (gridView.getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE_MODAL) {
            // During selection, a tap toggles that photo's check, which calls
            // onItemCheckedStateChanged.
            gridView.setItemChecked(position, !gridView.isItemChecked(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long press switches the grid to modal multi-choice; returning false means this
        // listener does not mark the press as handled.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        return false;
    }

    public static class PhotoGridAdapter extends BaseAdapter {

        public WeakReference<Activity> activityRef;

        public WeakReference<List> photosRef;
        public ImageLoader imageLoader;
        public AnimateFirstDisplayListener listener;
        public WeakReference<DisplayImageOptions> optionsRef;
        public WeakReference<GridView> gridRef;

        /**
         * The activity, grid, list and options are held weakly; the fragment's fields keep them
         * reachable while it lives.
         */
        PhotoGridAdapter(Activity activity, GridView gridView, List photos, DisplayImageOptions options) {
            listener = new AnimateFirstDisplayListener();
            imageLoader = ImageLoader.getInstance();
            gridRef = new WeakReference<>(gridView);
            activityRef = new WeakReference<>(activity);
            photosRef = new WeakReference<>(photos);
            optionsRef = new WeakReference<>(options);
        }

        @Override
        public int getCount() {
            return photosRef.get().size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = activityRef.get().getLayoutInflater().inflate(R.layout.ui_photo_grid_item, null, false);
                holder = new ViewHolder();

                holder.image = convertView.findViewById(R.id.albumImage);
                holder.titleView = convertView.findViewById(R.id.albumName);
                holder.selectedImage = convertView.findViewById(R.id.selectedItemImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Photos photos = (Photos) photosRef.get().get(position);

            // Photos with an empty title hide the caption. The visibility is set in both branches
            // because recycled cells keep the state left by the previous photo.
            if (photos.title.isEmpty()) {
                holder.titleView.setVisibility(View.GONE);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(photos.title);
            }

            // Cells load the medium-size image through a CloudFront URL; downloads use the
            // full-size image.
            imageLoader.displayImage(CloudFrontHelper.getCloudFrontUrl(activityRef.get(), photos.imageM), holder.image, optionsRef.get(), listener);

            // During selection every cell gets 20 pixels of padding on each side; otherwise the
            // padding is reset to 0.
            if (gridRef.get().getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE_MODAL) {
                convertView.setPadding(20, 20, 20, 20);
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }

            // Checked photos are drawn at 0.6 alpha with the selected mark shown; both are reset
            // on unchecked cells so recycled views don't carry a stale mark.
            if (gridRef.get().isItemChecked(position)) {
                holder.image.setAlpha(0.6f);
                holder.selectedImage.setVisibility(View.VISIBLE);
            } else {
                holder.image.setAlpha(1.0f);
                holder.selectedImage.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Caches a cell's image, caption and selected mark so getView skips repeated lookups on
     * recycled cells.
     */
    public static class ViewHolder {
        public SquareImageView image;
        public TextView titleView;
        public ImageView selectedImage;
    }
}
