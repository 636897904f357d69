package com.sellenor.afriquelive;

import android.content.Context;
import android.text.TextUtils;

import com.sellenor.afriquelive.models.Channels;
import com.sellenor.afriquelive.models.dao.ChannelsTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The news feed channels of each country, as the server's country media lists them.
 */
public class MyChannelsDao extends SQLiteDao<Channels> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new ChannelsTable();
	}

	public MyChannelsDao(Context ctx) {
		super(ctx);
	}

	/**
	 * Stores the channels of a country: a channel is found by country and name, inserted when new
	 * and rewritten when its url, hash, category or seek changed. Returns the ids of the channels
	 * that are new or whose content (url or hash) changed, so they can be read again; null when
	 * channels is null.
	 * The entries come with "feedUrl"/"feedhash" (country media) or "url"/"hash" (local feeds).
	 */
	public List<Long> updateFromServer(String code, ArrayList<HashMap<String, String>> channels) {
		if (channels == null) return null;
		List<Long> ids = new ArrayList<Long>();
		for (HashMap<String, String> entry : channels) {
			String name = entry.get("name");
			// containsKey, not a null check: an entry whose feedUrl key holds null is skipped
			// rather than falling back to url.
			String url = entry.containsKey("feedUrl") ? entry.get("feedUrl") : entry.get("url");
			String hash = entry.containsKey("feedhash") ? entry.get("feedhash") : entry.get("hash");
			String category = entry.get("category");
			if (name == null || name.equals("") || url == null || url.equals("")) continue;
			// categories are kept lower-cased, as the stored feed channels are
			if (category != null) category = category.toLowerCase();
			int seek = 0;
			try {
				// A missing or non-numeric seek gives 0; parseInt throws NumberFormatException for
				// null too.
				seek = Integer.parseInt(entry.get("seek"));
			} catch (NumberFormatException e) {
			}

			Channels c_db, c_new = new Channels();
			c_new.setCountry(code);
			c_new.setName(name);
			try {
				// Only country and name are set, so they alone select the row.
				c_db = getByExample(c_new);
			} catch (TooManyResultsException e) {
				// With duplicate rows the first one is updated and the others are left as they
				// are.
				c_db = listByExample(c_new).get(0);
			}
			if (c_db == null) {
				c_new.setUrl(url);
				c_new.setHash(hash);
				c_new.setCategory(category);
				c_new.setSeek(seek);
				long id = insert(c_new);
				// Only a positive row id is reported, so a failed insert is not read again.
				if (id > 0) ids.add(id);
				continue;
			}
			// TextUtils.equals counts two nulls as equal. A category or seek change is saved but
			// not reported, since the channel's content is the same.
			boolean changed = !TextUtils.equals(url, c_db.getUrl()) || !TextUtils.equals(hash, c_db.getHash());
			if (changed || !TextUtils.equals(category, c_db.getCategory()) || seek != c_db.getSeek()) {
				c_db.setUrl(url);
				c_db.setHash(hash);
				c_db.setCategory(category);
				c_db.setSeek(seek);
				update(c_db);
			}
			if (changed) ids.add(c_db.getId());
		}
		return ids;
	}
}
