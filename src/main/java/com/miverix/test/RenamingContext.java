/*
 * Wraps a context so that every shared preference file opened through it gets the construction
 * prefix in front of its name.
 */
package com.miverix.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.test.RenamingDelegatingContext;

/**
 * Класс добавляет префикс к имени файла настроек.
 */
public class RenamingContext extends RenamingDelegatingContext {

    private final String PREFIX;

    public RenamingContext(Context context, String prefix) {
        super(context, prefix);
        PREFIX = prefix;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Example: prefix "test_" and name "prefs" open the file "test_prefs".
        return super.getSharedPreferences(PREFIX + name, mode);
    }
}
