package com.activeandroid.annotation;

// Stand-in for ActiveAndroid's @Table (the ORM is not served by Maven Central): names a model's table.

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * No id attribute here: the row id column is always "id", unlike ActiveAndroid, where it can
     * be set.
     */
    String name();
}
