/*
 * Abstract ContentProvider base whose only state is a per-thread transaction flag held in a
 * ThreadLocal.
 */
package com.selbedex;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

    public SQLiteContentProvider() {
        super();
    }

}
