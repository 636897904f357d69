package com.sellenor.afriquelive;

import android.content.Context;
import android.database.Cursor;

import com.sellenor.afriquelive.models.Bannedmedia;
import com.sellenor.afriquelive.models.dao.BannedmediaTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.Date;

/**
 * The shared media the user has banned (hidden) from the comment lists.
 */
public class MyBannedMediaDao extends SQLiteDao<Bannedmedia> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new BannedmediaTable();
	}

	public MyBannedMediaDao(Context ctx) {
		super(ctx);
	}

	/**
	 * Bans a media item; returns its row id, or -1 when it was already banned or has neither name
	 * nor url.
	 */
	public long addSong(String name, String url) {
		if ((name == null || name.equals("")) && (url == null || url.equals("")))
			return -1;
		// Checked first so a media item is stored once. Since the check matches name or url, a new
		// url under a banned name is not stored either.
		if (isBanned(name, url))
			return -1;
		// an empty value is stored as NULL, so it never matches another media's empty value
		Bannedmedia m = new Bannedmedia();
		m.setName(name == null || name.equals("") ? null : name);
		m.setUrl(url == null || url.equals("") ? null : url);
		m.setCreated(new Date());
		return insert(m);
	}

	/**
	 * A media item is banned when a row holds its name or its url (the ban may have been made
	 * with another url of the same media).
	 */
	public boolean isBanned(String name, String url) {
		String query = "SELECT _id FROM " + th.getTableName() + " WHERE "
				+ BannedmediaTable.Columns.NAME + " = ? OR " + BannedmediaTable.Columns.URL + " = ? LIMIT 1";
		// A missing value is bound as "", which no row holds: empty values are stored as NULL, and
		// NULL equals nothing in SQL. So a missing value matches no row.
		Cursor cursor = getReadableDb().rawQuery(query,
				new String[] { name == null ? "" : name, url == null ? "" : url });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}
}
