// Small working replacement of ActiveAndroid's @Column: a model field stored in the column name(). As in
// ActiveAndroid 3.1, a unique column gets "UNIQUE ON CONFLICT onUniqueConflict", and onUniqueConflicts only
// applies to unique groups, which this replacement does not have.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    String name();

    boolean notNull() default false;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    ConflictAction[] onUniqueConflicts() default {};

    boolean index() default false;
}
