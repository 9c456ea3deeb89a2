package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.schoolink.skhycmcj.R;

/**
 * A screen of one list of choices (a module's menu, users, classes...): the subclass fills listView
 * and handles the taps; rootView holds the list and its emptyText.
 */
public class BaseCommonListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public ListView listView;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold android.R.id.list, which the subclass fills once the view exists.
        rootView = inflater.inflate(R.layout.fragment_common_list, container, false);
        listView = rootView.findViewById(android.R.id.list);
        // Taps do nothing until a subclass overrides onItemClick.
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
