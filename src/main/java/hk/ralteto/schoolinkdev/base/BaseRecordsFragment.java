package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of one user's records, picked with the user selector (R.id.userSpinner) of the
 * subclass's layout: the related users, or the signed-in user when there are none. The selector
 * reports its first user once it is laid out.
 */
public abstract class BaseRecordsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    public Spinner userSpinner;
    /**
     * userIDs.get(p) is the user at selector position p, since IDs and names are added in the same
     * order.
     */
    public final List<Integer> userIDs = new ArrayList<>();

    /** Called with the selector's position in userIDs, or -1 to reload the user already chosen. */
    public abstract void onPositionSelected(int position);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<AppUser> users = AppUser.getRelatedUsers();
        if (users.isEmpty()) {
            // With no related users, the signed-in user is the only choice, so the selector is
            // never empty.
            users.add(AppUser.getDefaultUser());
        }
        List<String> names = new ArrayList<>();
        // Cleared so a recreated view doesn't add to the last view's IDs.
        userIDs.clear();
        for (AppUser user : users) {
            userIDs.add(user.userID);
            names.add(user.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userSpinner = view.findViewById(R.id.userSpinner);
        userSpinner.setAdapter(adapter);
        // The Spinner reports its first user through onItemSelected once laid out, so the subclass
        // loads without a tap.
        userSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        onPositionSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // -1 means no new choice, and the subclass reloads the current user.
        onPositionSelected(-1);
    }
}
