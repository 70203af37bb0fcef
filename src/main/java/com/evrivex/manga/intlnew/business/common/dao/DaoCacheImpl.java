/*
 * Opens the database defined by MangaDatabase, passing the context and cursor factory straight
 * through to it.
 */
package com.evrivex.manga.intlnew.business.common.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;

/**
 * The app's database, manga.db, with the tables of MangaDatabase.
 */
public class DaoCacheImpl extends MangaDatabase {

    public DaoCacheImpl(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }
}
