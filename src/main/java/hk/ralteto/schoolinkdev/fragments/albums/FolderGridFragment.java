/*
 * Shows a grid of album folders, either the top level fetched from /api/getFolders or the
 * sub-folders of the folder in parentFolder, and drills down when one is tapped. The fragment and
 * its FolderGridAdapter hold the same list object. The fragment fills that list and then calls
 * notifyDataSetChanged, so the adapter re-reads it by position. A tapped folder with sub-folders
 * pushes another FolderGridFragment for that folder; one without sub-folders pushes an
 * AlbumGridFragment. parentFolder must be set before onActivityCreated, because that method uses
 * it to choose the title and the source of the list.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class FolderGridFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Null means the top level. When set, it selects both the title and the in-memory sub-folder
     * list used in place of a network request.
     */
    public AlbumFolders parentFolder = null;
    /**
     * Raw list of AlbumFolders shared by reference with the adapter. Replacing it after the
     * adapter is built would leave the grid reading the old list.
     */
    public List folders = new ArrayList<>();
    public DisplayImageOptions displayOptions;
    public FolderGridAdapter adapter;

    public GridView folderGrid;
    public TextView noFolderView;

    public FolderGridFragment() {
        // Makes sure the shared image loader exists
        ImageLoader.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_folder_grid, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        folderGrid = view.findViewById(R.id.albumFolderGrid);
        noFolderView = view.findViewById(R.id.noFolder);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Generic album title at the top level, the folder's own name inside a folder; onResume
        // sets it the same way each time the fragment resumes.
        if (parentFolder == null) {
            setTitle(R.string.album_title);
        } else {
            setTitle(parentFolder.getName());
        }

        // Images are cached in memory and on disk, and a recycled cell keeps its old bitmap until
        // the new one has loaded.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        displayOptions = builder.build();
        folderGrid.setOnItemClickListener(this);

        // A fresh list is created here and handed to the adapter, so both hold one object; any
        // list a caller assigned before this point is replaced.
        folders = new ArrayList<>();
        adapter = new FolderGridAdapter(getActivity(), folders, displayOptions);
        folderGrid.setAdapter(adapter);


        if (parentFolder == null) {
            FormBody body = new FormBody.Builder()
                    .build();
            // Top level only: the request has an empty form body. If the call fails or success is
            // false, nothing changes and the no-folder view stays visible.
            APIHttpClient.post("/api/getFolders", body, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int httpStatusCode, final Object output) {
                    JsonObject response = (JsonObject) output;

                    response.toString();

                    if (response.get("success").getAsBoolean()) {
                        JsonArray jsonArray = response.getAsJsonArray("data");
                        for (int i = 0; i < jsonArray.size(); i++) {

                            // Each entry is read twice: Gson fills the folder's fields, then
                            // setSubFolders receives the same raw JSON object for its nested data.
                            AlbumFolders folder = new Gson().fromJson(jsonArray.get(i), AlbumFolders.class);
                            folders.add(folder);
                            folder.setSubFolders(jsonArray.get(i).getAsJsonObject());
                        }

                        // View changes are posted with runOnUiThread. The no-folder view is hidden
                        // whenever success is true, even if the data array is empty.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                noFolderView.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }

                }

                @Override
                public void onException(int httpStatusCode, Exception e) {
                }
            });
        } else {
            // Inside a folder, the list is rebuilt from parentFolder.subFolders, which is already
            // in memory, so no request is sent.
            folders.addAll(parentFolder.subFolders);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noFolderView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //Open Subfolders
        AlbumFolders folderItem = (AlbumFolders)folders.get(position);

        // Example: a folder whose subFolders holds 3 entries opens another folder grid titled with
        // its name; a folder with 0 entries opens its album grid instead.
        if (folderItem.subFolders.size()!=0) {
            FolderGridFragment fragment = new FolderGridFragment();
            fragment.parentFolder = folderItem;
            fragment.folders = folderItem.subFolders;
            pushFragment(fragment);
        } else {
            AlbumGridFragment fragment = new AlbumGridFragment();
            fragment.albumFolder = folderItem;
            pushFragment(fragment);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (parentFolder == null) {
            setTitle(R.string.album_title);
        } else {
            setTitle(parentFolder.getName());
        }
    }

    public static class FolderGridAdapter extends BaseAdapter {

        public WeakReference<Activity> activityRef;
        public WeakReference<List> foldersRef;
        public ImageLoader imageLoader;
        public AnimateFirstDisplayListener listener;
        public WeakReference<DisplayImageOptions> optionsRef;

        /**
         * Holds the activity, list and options through weak references; the fragment's own fields
         * keep the list and options reachable while the fragment exists.
         */
        FolderGridAdapter(Activity activity, List folders, DisplayImageOptions options) {
            listener = new AnimateFirstDisplayListener();
            imageLoader = ImageLoader.getInstance();
            activityRef = new WeakReference<>(activity);
            foldersRef = new WeakReference<>(folders);
            optionsRef = new WeakReference<>(options);
        }

        @Override
        public int getCount() {
            // The count is read from the live shared list on every call, so items added by the
            // fragment appear after notifyDataSetChanged.
            return foldersRef.get().size();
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

            // A recycled cell is reused along with the ViewHolder stored in its tag; only new
            // cells are inflated and looked up.
            if (convertView == null) {
                convertView = activityRef.get().getLayoutInflater().inflate(R.layout.ui_album_folder_grid_item, null, false);
                holder = new ViewHolder();

                holder.image = convertView.findViewById(R.id.folderImage);
                holder.nameView = convertView.findViewById(R.id.folderName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlbumFolders folder = (AlbumFolders) foldersRef.get().get(position);

            String name = folder.getName();

            holder.nameView.setText(name);

            // The folder's image path is made absolute by the API client before loading, using the
            // shared options and listener.
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(folder.folderImage), holder.image, optionsRef.get(), listener);

            return convertView;
        }
    }

    /**
     * Caches a cell's two child views so getView skips repeated findViewById lookups on recycled
     * cells.
     */
    public static class ViewHolder {
        public SquareImageView image;
        public TextView nameView;
    }
}
