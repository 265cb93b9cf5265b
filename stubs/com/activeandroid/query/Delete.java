// Small working replacement of ActiveAndroid's Delete: "DELETE FROM table [WHERE ...]".
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, "DELETE");
    }
}
