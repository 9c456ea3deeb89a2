package hk.ralteto.schoolinkdev.content;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * Takes the ActiveAndroid configuration from DatabaseManager for this provider's context.
 */
public class DatabaseContentProvider extends ContentProvider {
    @Override
    public Configuration getConfiguration() {
        return DatabaseManager.getConfiguration(getContext());
    }
}
