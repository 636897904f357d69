package com.sellenor.afriquelive;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

/**
 * The storm helper of the app database. Every table is created with IF NOT EXISTS, so an upgrade
 * (a higher AfriqueliveDbFactory version) creates the tables that are new and keeps the rows of the
 * existing ones.
 */
public class FeedDatabaseHelper extends DatabaseHelper {

	public FeedDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {
		super(ctx, dbFactory);
	}

	/**
	 * DatabaseHelper.onCreate runs each TableHelper's CREATE statement.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not read: an upgrade across any number of versions only
		// creates the missing tables.
		onCreate(db);
	}

	@Override
	public UpgradeStrategy getUpgradeStrategy() {
		return UpgradeStrategy.UPGRADE;
	}
}
