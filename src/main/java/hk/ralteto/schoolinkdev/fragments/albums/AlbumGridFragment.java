/*
 * Shows a grid of photo albums and opens a tapped album's photos. When albumFolder is set before
 * the fragment is shown, the grid shows that folder's albums at once. Otherwise it posts to
 * /api/getFolders and flattens the returned folder tree into the albums list with addAlbums. It
 * then calls showAlbums on the main thread. The albums list backs AlbumGridAdapter, so a grid
 * position is always an index into albums, and onItemClick relies on that.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.models.media.PhotoAlbums;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

/**
 * A grid of photo albums: those of albumFolder when a folder grid opens it, else (a school that
 * shows no folders) the albums of every folder on the server. A tap opens the album's photos.
 */
public class AlbumGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Set by the opener before the fragment is shown; left null, the albums come from the server
     * instead.
     */
    public AlbumFolders albumFolder = null;
    /**
     * The adapter's only data; its order is the grid's order, and it is refilled on each
     * onActivityCreated.
     */
    public final List<PhotoAlbums> albums = new ArrayList<>();
    public GridView albumGrid;
    public TextView noAlbumView;
    public final AlbumGridAdapter adapter = new AlbumGridAdapter();
    public DisplayImageOptions displayOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_folder_grid, container, false);
        albumGrid = view.findViewById(R.id.albumFolderGrid);
        noAlbumView = view.findViewById(R.id.noFolder);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built before the adapter is attached, because getView passes these options to every
        // image load; covers are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        albumGrid.setAdapter(adapter);
        albumGrid.setOnItemClickListener(this);
        // onActivityCreated runs again when the view is recreated, for example on returning from
        // the back stack; without this clear, the albums would be added a second time.
        albums.clear();
        if (albumFolder != null) {
            albums.addAll(albumFolder.albums);
            showAlbums();
        } else {
            // The request carries an empty form body; its callback may run off the main thread, so
            // only the list is filled there and the views are updated through runOnUiThread.
            APIHttpClient.post("/api/getFolders", new FormBody.Builder().build(), new APIHttpClient.FutureCallback<JsonObject>() {
                @Override
                public void onGetData(int statusCode, JsonObject response) {
                    // Only a 200 reply whose "success" is true fills the grid; any other reply
                    // leaves it untouched.
                    if (statusCode == 200 && response.get("success").getAsBoolean()) {
                        addAlbums(response.getAsJsonArray("data"));
                        runOnUiThread(AlbumGridFragment.this::showAlbums);
                    }
                }

                // A failed request is dropped without a message, and the grid stays as it was.
                @Override
                public void onException(int statusCode, Exception e) {
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(albumFolder != null ? albumFolder.getName() : getString(R.string.album_title));
    }

    /** Adds the albums of the folders and of their sub-folders, depth first. */
    public void addAlbums(JsonArray folders) {
        // Order example: folders [A{albums [a1], albumFolders [B{albums [b1]}]}, C{albums [c1]}]
        // give a1, b1, c1, because each folder's own albums come before its sub-folders'.
        for (int i = 0; i < folders.size(); i++) {
            JsonObject folder = folders.get(i).getAsJsonObject();
            if (folder.has("albums")) {
                // Parsed as FolderGridFragment parses the same folders (allowDownload a boolean).
                albums.addAll(Arrays.asList(new Gson().fromJson(folder.get("albums"), PhotoAlbums[].class)));
            }
            if (folder.has("albumFolders")) {
                addAlbums(folder.getAsJsonArray("albumFolders"));
            }
        }
    }

    /**
     * Touches views, so it must run on the main thread.
     */
    public void showAlbums() {
        noAlbumView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid's item IDs are positions, so the tapped position indexes albums directly.
        PhotoAlbums album = albums.get(position);
        // A folder's albums come without the download flag, which then counts as not allowed.
        album.allowDownload = Boolean.TRUE.equals(album.allowDownload);
        PhotosGridFragment fragment = new PhotosGridFragment();
        // The album travels to PhotosGridFragment only through its bundle, so the download flag
        // must be settled before toBundle is called.
        fragment.setArguments(album.toBundle());
        pushFragment(fragment);
    }

    public class AlbumGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the ID; no stable album ID is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused, and its name and image are overwritten below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ui_album_folder_grid_item, parent, false);
            }
            PhotoAlbums album = albums.get(position);
            ((TextView) convertView.findViewById(R.id.folderName)).setText(album.getAlbumName());
            SquareImageView image = convertView.findViewById(R.id.folderImage);
            // coverImage is made absolute against the API host before loading.
            ImageLoader.getInstance().displayImage(APIHttpClient.getAbsoluteUrl(album.coverImage), image, displayOptions);
            return convertView;
        }
    }
}
