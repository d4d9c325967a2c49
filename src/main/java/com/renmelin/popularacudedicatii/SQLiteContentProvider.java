/*
 * Abstract ContentProvider base whose only state is a Boolean held separately for each thread.
 */
package com.renmelin.popularacudedicatii;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
} // class SQLiteContentProvider
