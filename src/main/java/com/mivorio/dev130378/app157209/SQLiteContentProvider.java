/*
 * Abstract ContentProvider base holding a per-thread Boolean flag.
 */
package com.mivorio.dev130378.app157209;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
