/*
 * Sends an emergency record built from three selectors. Floors and situations load once for the
 * signed-in user. Picking a floor loads that floor's locations. Each selector's adapter is built
 * from its JsonArray in array order, so a selected position indexes the matching array. The send
 * button checks the positions, asks for confirmation and inserts the record.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

/**
 * Sends an emergency alert: the user picks a floor, one of its locations and the situation, and
 * after a confirmation the record is inserted; the server then alerts the school's users.
 */
public class EmergencyMainFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    public Spinner floorSpinner, locationSpinner, situationSpinner;
    /**
     * The arrays start empty, so the bounds check in onClick fails safely until the data has
     * loaded.
     */
    public JsonArray floors = new JsonArray(), locations = new JsonArray(), situations = new JsonArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency, container, false);
        floorSpinner = view.findViewById(R.id.floorSpinner);
        locationSpinner = view.findViewById(R.id.locationSpinner);
        situationSpinner = view.findViewById(R.id.situationSpinner);
        // Only the floor selector is listened to; a change of location or situation is read when
        // sending.
        floorSpinner.setOnItemSelectedListener(this);
        view.findViewById(R.id.sendButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showProgress();
        // Floors and situations are requested for the signed-in user.
        EmergencyManager.getFloorsSituations(AppUser.getDefaultUser().userID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                hideProgress();
                if (json != null) {
                    final JsonObject data = json.getAsJsonObject();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both arrays are replaced on the main thread together with their
                            // adapters, so the positions and the arrays stay in step.
                            floors = data.getAsJsonArray("floors");
                            situations = data.getAsJsonArray("situations");
                            // A spinner given a non-empty adapter selects its first item and
                            // reports it, which loads the first floor's locations.
                            floorSpinner.setAdapter(names(floors, "floorName"));
                            situationSpinner.setAdapter(names(situations, "situationName"));
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
            }
        });
    }

    /** A floor is picked: its locations are loaded into the location selector. */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes floors, because the floor adapter was built from that array in
        // order.
        EmergencyManager.getLocations(floors.get(position).getAsJsonObject().get("floorID").getAsInt(), new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(final JsonElement json) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null reply clears the location list instead of keeping the previous
                        // floor's locations.
                        locations = json == null ? new JsonArray() : json.getAsJsonArray();
                        locationSpinner.setAdapter(names(locations, "locationName"));
                    }
                });
            }

            // On error, the previous locations stay in the selector.
            @Override
            public void onError(Exception e) {
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // getSelectedItemPosition is -1 when nothing is selected; the range check below also
        // covers a selection outside the loaded arrays.
        final int location = locationSpinner.getSelectedItemPosition();
        final int situation = situationSpinner.getSelectedItemPosition();
        if (location < 0 || location >= locations.size() || situation < 0 || situation >= situations.size()) {
            return;
        }
        // The alert is sent only from the confirmation action of the dialog.
        UIHelpers.showConfirmDialog(getActivity(), R.string.emergency_title, R.string.emergency_confirm_message, new Runnable() {
            @Override
            public void run() {
                // Both IDs are looked up when the user confirms, from the arrays as they are at
                // that moment.
                sendAlert(locations.get(location).getAsJsonObject().get("locationID").getAsInt(),
                        situations.get(situation).getAsJsonObject().get("situationID").getAsInt());
            }
        });
    }

    public void sendAlert(int locationID, int situationID) {
        showProgress();
        // The user ID is sent as a string, while the location and situation are sent as integers.
        EmergencyManager.insertRecord(String.valueOf(AppUser.getDefaultUser().userID), locationID, situationID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                hideProgress();
                // A non-null reply counts as sent, and null counts as failed; only an exception
                // shows the network error.
                UIHelpers.showMessageDialog(getActivity(), R.string.emergency_title, json != null ? R.string.emergency_sent : R.string.emergency_failed, null);
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });
    }

    /**
     * Takes each item's key field in array order, so adapter positions equal array indices.
     */
    private ArrayAdapter<String> names(JsonArray items, String key) {
        ArrayList<String> names = new ArrayList<>();
        for (JsonElement item : items) {
            names.add(item.getAsJsonObject().get(key).getAsString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.emergency_title);
    }
}
