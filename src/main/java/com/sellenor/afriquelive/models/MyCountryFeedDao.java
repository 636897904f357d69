package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.Cursor;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;

/**
 * The feed channels stored per country and category.
 */
public class MyCountryFeedDao extends SQLiteDao<CountryFeed> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new CountryFeedTable();
	}

	public MyCountryFeedDao(Context ctx) {
		super(ctx);
	}

	/**
	 * The names of the channels of feed's code and category (any category when it is null), in
	 * their position order; null when there is none.
	 */
	public ArrayList<String> getStreamNameSorted(CountryFeed feed) {
		// The category clause is optional, so paramList below must add or drop its second value in
		// step with it.
		String query = "SELECT " + CountryFeedTable.Columns.NAME + " FROM " + th.getTableName()
				+ " WHERE " + CountryFeedTable.Columns.CODE + " = ? "
				+ ((feed.getCategory() != null) ? " AND " + CountryFeedTable.Columns.CATEGORY + " = ? " : "")
				+ " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC";
		String[] paramList = (feed.getCategory() != null)
				? new String[] { feed.getCode(), feed.getCategory() }
				: new String[] { feed.getCode() };
		ArrayList<String> names = new ArrayList<String>();
		Cursor cursor = getReadableDb().rawQuery(query, paramList);
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			// Rows may share a name; each name is kept once, at the place of its lowest-position
			// row.
			if (!names.contains(name)) names.add(name);
		}
		cursor.close();
		// Callers get null rather than an empty list when no row matches.
		return names.isEmpty() ? null : names;
	}

	/** Moves the channels of feed's code and category that have this name to the position. */
	public void setPositionFromName(String name, CountryFeed feed, int position) {
		// The example filters only on fields that differ from a new CountryFeed's, as
		// CountryFeedTable.buildFilter does.
		CountryFeed example = new CountryFeed(feed.getCode(), feed.getCategory());
		example.setName(name);
		for (CountryFeed channel : listByExample(example)) {
			channel.setPosition(position);
			update(channel);
		}
	}
}
