package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.schoolink.skhycmcj.R;

/**
 * A picker screen whose layout holds a RecyclerView with the id recyclerView, shown as a vertical
 * list. A subclass sets reverseLayout before its views are created to put item 0 at the bottom.
 */
public abstract class BaseRecyclerViewFragment extends BaseImagePickerFragment {

    public boolean reverseLayout = false;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        // reverseLayout is read only here, so it must be set before onViewCreated; changing it
        // later has no effect until the views are made again.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, reverseLayout);
        recyclerView.setLayoutManager(layoutManager);
    }
}
