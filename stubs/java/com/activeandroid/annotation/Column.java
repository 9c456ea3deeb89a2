package com.activeandroid.annotation;

// Stand-in for ActiveAndroid's @Column (the ORM is not served by Maven Central): a stored field.

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Required here; ActiveAndroid defaults the column name to the field name.
     */
    String name();

    boolean unique() default false;
}
