package hk.ralteto.schoolinkdev.base;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs: an androidx DialogFragment that a subclass builds in onCreateDialog
 * and that is shown with show(FragmentManager, String).
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
