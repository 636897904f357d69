/*
 * Gives Feed objects SQLite access by pointing the storm base DAO at the database helper from
 * AfriqueliveDbFactory for the given context and at FeedTable for the row mapping.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Feed;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * DAO of the Feed table in the app database.
 */
public class FeedDao extends SQLiteDao<Feed> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedTable();
	}

	public FeedDao(Context ctx) {
		super(ctx);
	}
}
