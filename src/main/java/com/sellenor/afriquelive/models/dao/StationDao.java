/*
 * Gives Station objects SQLite access by pointing the storm base DAO at the database helper from
 * AfriqueliveDbFactory for the given context and at StationTable for column mapping.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Station;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * DAO of the Station table in the app database.
 */
public class StationDao extends SQLiteDao<Station> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new StationTable();
	}

	public StationDao(Context ctx) {
		super(ctx);
	}
}
