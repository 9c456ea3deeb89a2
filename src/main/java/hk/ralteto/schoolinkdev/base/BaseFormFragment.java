package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.schoolink.skhycmcj.R;

import java.util.HashMap;

/**
 * Host of a QMBForm form: a subclass builds formDescriptor and sets formManager up to show it in
 * listView. The values the user gives are kept in formData by row tag, so that a form built again
 * (after a row or section changes, or when the screen comes back) starts from them.
 */
public abstract class BaseFormFragment extends BaseImagePickerFragment {

    public FormDescriptor formDescriptor;
    public FormManager formManager;
    public ListView listView;
    /**
     * Lives as long as the fragment instance, so a rebuilt form can start from the kept values.
     */
    public HashMap<String, Object> formData = new HashMap<>();

    /** A new map on each call, so a caller may add its own keys for one row or form. */
    public HashMap<String, Object> buildCellConfig() {
        return new HashMap<>();
    }

    /**
     * The kept value of the row with this tag, or null. A plain value (as getFormValues gives them)
     * comes back wrapped.
     */
    public Value getFormValue(String tag) {
        Object value = formData.get(tag);
        // null stays null, and a Value comes back as is, so nothing is wrapped twice. Any other
        // value is wrapped: "abc" becomes a Value holding "abc".
        return value == null || value instanceof Value ? (Value) value : new Value<>(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold android.R.id.list. The subclass then sets the form up on listView.
        View view = inflater.inflate(R.layout.list_common_no_padding, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    /** Forms without image rows ignore a picked image. */
    @Override
    public void onGetImage(String file) {
    }
}
