package com.activeandroid.query;

// Stand-in for ActiveAndroid's Delete (the ORM is not served by Maven Central): starts a DELETE.

import com.activeandroid.Model;

public final class Delete {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, null, true);
    }
}
