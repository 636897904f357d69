package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.google.gson.Gson;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFeedDao extends SQLiteDao<Feed> {

	private static final String TAG = MyFeedDao.class.getName();

	private Context mContext;

	private final Gson mGson = new Gson();

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedTable();
	}

	public MyFeedDao(Context ctx){
		super(ctx);
		this.mContext = ctx;
	}

	/**
	 * Updates the first feed whose link matches url. An empty image is stored as "NONE", and the
	 * list builders treat that like an empty image when pairing. Lookup and update failures are
	 * ignored.
	 */
	public void updateArticleImageFromUrl(String url, String image) {
		if (url == null || url.equals(""))
			return;
		if (image == null || image.equals(""))
			image = "NONE";
		Feed f = new Feed();
		f.setLink(url);
		try {
			f = getByExample(f);
			if (f != null) {
				f.setImage(image);
				this.update(f);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns update's result, or -1 when the id lookup finds no row or too many rows. The created
	 * time is reset to now on each read.
	 */
	public long markAsRead(long id) {
		Feed fromfeed = new Feed();
		long result = -1;
		fromfeed.setId(id);
		try {
			fromfeed = getByExample(fromfeed);
			if (fromfeed != null) {
				fromfeed.setReadcounter(fromfeed.getReadcounter() + 1);
				fromfeed.setReaded(true);
				fromfeed.setCreated(new Date());
				result = update(fromfeed);
			}
		} catch (TooManyResultsException e) {
		}
		return result;
	}

	/**
	 * Unread articles whose image column is exactly empty, newest first. Rows that fail to map are
	 * skipped.
	 */
	public List<Feed> getArticlesWithNoImage() {
		List<Feed> list = new ArrayList<Feed>();
		TableHelper fpt = getTableHelper();
		Feed item;
		// Normal Query
		String query = "SELECT * FROM " + fpt.getTableName() 
				+ " WHERE " + FeedTable.Columns.IMAGE + " =  '' "
				+ " AND " + FeedTable.Columns.READED + " = 0 "
				+ " ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC";
		SQLiteDatabase db = getDbHelper(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					try {
						item = th.newInstance(cursor);
						list.add(item);
					} catch (Exception e) {
					}
				} while (cursor.moveToNext());
			}            
		} catch (Exception e) {
		}
		cursor.close();
		return list;
	}

	/**
	 * One stream for each category that is active for the feed's code. This changes the passed
	 * feed's category and leaves it on the last one.
	 */
	public ArrayList<HashMap<String, Object>> getChannelListFromReadDESC(Feed fromfeed, int offset) {
		ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();
		FeedArrayList<HashMap<String, String>> feed_for_name;
		Settings mSettings = Settings.getInstance(mContext);
		HashMap<String, Object> stream;
		ArrayList<String> active_categorry = mSettings
				.getCountryActiveCategories(fromfeed.getCode());
		if (active_categorry != null) {
			for (String cat : active_categorry) {
				fromfeed.setCategory(cat);
				feed_for_name = getListFromReadedLastWithRelated(fromfeed, offset);
				if (feed_for_name != null) {
					stream = new HashMap<String, Object>();
					stream.put("feeds", feed_for_name);
					stream.put("category", cat);
					feedList.add(stream);
				}
			}
		}
		return feedList;
	}

	/**
	 * Tries the feed's own filters first. Only if that returns null does it build one stream per
	 * sorted stream name, keeping only feedName when one is set. Returns null when no names come
	 * back.
	 */
	public ArrayList<HashMap<String, Object>> getChannelListFromLastDESC(Feed fromfeed, int offset, String query) {

		HashMap<String, Object> stream;
		FeedArrayList<HashMap<String, String>> feed_for_name;
		String category = fromfeed.getCategory();
		String feedName = fromfeed.getName();
		ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();

		feed_for_name = getListFromUnreadLastWithRelated(fromfeed, offset, query);

		if (feed_for_name != null) {
			stream = new HashMap<String, Object>();
			stream.put("feeds", feed_for_name);
			stream.put("name", null);
			stream.put("category", category);
			feedList.add(stream);
		} else {

			MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
			ArrayList<String> stream_name = dao.getStreamNameSorted(new CountryFeed(fromfeed.getCode(), fromfeed.getCategory()));

			if(stream_name == null){
				feedList = null;
			}else{
				for (String name : stream_name) {
					if(feedName != null && !name.equals(feedName))
						continue;
					if(name != null)
						fromfeed.setName(name);
					else
						fromfeed.setName(null);
					feed_for_name = getListFromUnreadLastWithRelated(fromfeed, offset, query);
					if (feed_for_name != null) {
						stream = new HashMap<String, Object>();

						stream.put("feeds", feed_for_name);
						stream.put("name", name);
						stream.put("category", category);
						feedList.add(stream);
					}
				}
			}
		}
		
		return feedList;
	}

	public FeedArrayList<HashMap<String, String>> getListFromUnreadLastWithRelated(Feed fromfeed, int offset, String search) {
		Settings mSettings = Settings.getInstance(mContext);
		int feed_limit =  mSettings.getFeedMAX();
		String[] paramList = new String[1] ;

		// A non-empty search drops the code and category filters, so the match runs across every
		// code. paramList is null unless a name is set, and then holds only the name.
		if(search != null && !search.equals("")){
			paramList = null;
			fromfeed.setCategory(null);
			fromfeed.setCode(null);
		}else{
			paramList[0] = fromfeed.getCode();
		}

		if (fromfeed.getCategory() != null) {
			paramList = new String[] { fromfeed.getCode(), fromfeed.getCategory() };
		}
		if (fromfeed.getName() != null) {
			if (fromfeed.getCategory() != null) {
				paramList = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			} else {
				// Each row pairs with the next one, so one page shows up to feed_limit rows, which
				// is fewer entries once rows get paired.
				paramList = (fromfeed.getCode() != null) ? new String[] { fromfeed.getCode(), fromfeed.getName() } : new String[] { fromfeed.getName() };
			}

		}
		// escape quotes so the search text stays a literal
		String escapedSearch = (search == null) ? null : search.replace("'", "''");
		String searchClause = " AND (" 
				+ FeedTable.Columns.TITLE 
				+ " LIKE '%" + escapedSearch + "%'"
				+ " OR " + FeedTable.Columns.DESCRIPTION 
				+ " LIKE '%" + escapedSearch + "%'"
				+ " )";
		//Normal Query
		TableHelper fpt = getTableHelper();
		String query = " SELECT * FROM " 
				+ fpt.getTableName() 
				+ " WHERE " 
				+ ((fromfeed.getCode() != null) ? FeedTable.Columns.CODE + " = ? " : FeedTable.Columns.CODE + " != '' ") 
				+ ((fromfeed.getCategory() != null) ? " AND (" + FeedTable.Columns.CATEGORY + " = ?"+" OR " + FeedTable.Columns.ADD_CATEGORY + " LIKE '%" + fromfeed.getCategory().replace("'", "''") + "%'" + " )" : "")
				+ ((fromfeed.getName() != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "")
				+ ( (search == null || search.equals("")) ? "" : searchClause )
				+ " ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC"
				+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : " LIMIT " + feed_limit);

		FeedArrayList<HashMap<String,String>> feedList = new FeedArrayList<HashMap<String,String>>();

		Cursor cursor = null;
		try{
			cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
		}catch(Exception ex){
			Log.d(TAG, "getListFromUnreadLastWithRelated error: " + ex);
			return feedList;
		}

		boolean hideReadFeed = mSettings.shouldHideReadFeed();
		// hide read articles: non-sponsored after 2 reads, sponsored after max_read_count
		int max_read_count = 4;
		if (cursor.moveToFirst()) {
			do {

				Feed left_feed = th.newInstance(cursor);

				// case of feed without sponsorised  but hideReadNews is yes
				if(left_feed.getSponsorised() == 0 && left_feed.getReadcounter() > 2 && hideReadFeed){
					continue;
				}
				// case of feed with sponsorised  but hideReadNews is yes
				else if(left_feed.getSponsorised() == 1 && left_feed.getReadcounter() > max_read_count && hideReadFeed){
					continue;
				}

				// The code, name and category from the request replace the row's own values, so
				// every entry shows the filter it was fetched with.
				left_feed.setCode(fromfeed.getCode());
				left_feed.setName(fromfeed.getName());
				left_feed.setCategory(fromfeed.getCategory());
				Map<String, String> left_entry = getMapFromFeed(left_feed);

				// An entry with no image or with an alert stays alone. Otherwise the next row is
				// read as its right-hand partner. The moveToNext here uses up that row, so the
				// loop's own moveToNext goes on to the row after it.
				if (left_feed.getImage() == null
						|| left_feed.getImage().equals("")
						|| left_feed.getImage().equals("NONE")
						|| left_feed.getAlert() != 0
						|| !cursor.moveToNext()) {
					feedList.addIfLonger(left_entry);
					continue;
				}

				Feed right_feed = th.newInstance(cursor);
				right_feed.setCode(fromfeed.getCode());
				right_feed.setName(fromfeed.getName());
				right_feed.setCategory(fromfeed.getCategory());

				// When the partner has the same title, the left entry is added alone and the
				// partner row is dropped.
				if (right_feed.getTitle().equals(left_feed.getTitle())) {
					feedList.addIfLonger(left_entry);
					continue;
				}

				// case of feed without sponsorised  but hideReadNews is yes
				if(right_feed.getSponsorised() == 0 && right_feed.getReadcounter() > 2 && hideReadFeed){
					feedList.addIfLonger(left_entry);
					continue;
				}
				// case of feed with sponsorised  but hideReadNews is yes
				else if(right_feed.getSponsorised() == 1 && right_feed.getReadcounter() > max_read_count && hideReadFeed){
					feedList.addIfLonger(left_entry);
					continue;
				}

				Map<String, String> right_entry = getMapFromFeed(right_feed);

				if (right_feed.getImage() == null
						|| right_feed.getImage().equals("")
						|| right_feed.getImage().equals("NONE")) {
					feedList.addIfLonger(left_entry);
					feedList.addIfLonger(right_entry);
					continue;
				}

				String json_right;
				try {
					json_right = mGson.toJson(right_entry);
				} catch (Exception e) {
					feedList.addIfLonger(left_entry);
					feedList.addIfLonger(right_entry);
					continue;
				}
				// A partner with an image travels inside the left entry as JSON under "right_feed"
				// and is not added as an entry of its own.
				left_entry.put("right_feed", json_right);
				feedList.addIfLonger(left_entry);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return feedList;
	}

	public FeedArrayList<HashMap<String, String>> getListFromReadedLastWithRelated(Feed fromfeed, int offset) {

		Settings mSettings = Settings.getInstance(mContext);
		// Read articles use getReadFeedMAX, not getFeedMAX.
		int feed_limit =  mSettings.getReadFeedMAX();
		String[] paramList = new String[] { fromfeed.getCode() };
		if (fromfeed.getCategory() != null) {
			paramList = new String[] { fromfeed.getCode(), fromfeed.getCategory() };
		}

		// Normal Query
		TableHelper fpt = getTableHelper();
		// The category is matched only exactly here, with no ADD_CATEGORY LIKE.
		String query = " SELECT * FROM " + fpt.getTableName() 
				+ " WHERE " + FeedTable.Columns.CODE + " = ? " 
				+ ((fromfeed.getCategory() != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "")
				+ " AND " + FeedTable.Columns.READED + " = 1"
				+ " "
				+ " ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC "
				+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : " LIMIT " + feed_limit);

		FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
		SQLiteDatabase db = getDbHelper(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, paramList);

		if (cursor.moveToFirst()) {
			do {
				Feed f = th.newInstance(cursor);
				f.setCode(fromfeed.getCode());
				f.setName(fromfeed.getName());
				f.setCategory(fromfeed.getCategory());

				Map<String, String> entry = getMapFromFeed(f);
				feedList.addIfLonger(entry);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return feedList;
	}

	public FeedArrayList<HashMap<String, String>> getListFromAllLast(Feed fromfeed, int offset) {

		Settings mSettings = Settings.getInstance(mContext);
		int feed_limit = mSettings.getFeedMAX();
		String[] paramList = new String[] { fromfeed.getCode() };
		if (fromfeed.getCategory() != null) {
			paramList = new String[] { fromfeed.getCode(), fromfeed.getCategory() };
		}
		if (fromfeed.getName() != null) {
			if (fromfeed.getCategory() != null) {
				paramList = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			} else {
				paramList = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}

		}
		//Normal Query
		TableHelper fpt = getTableHelper();
		String query = " SELECT * FROM " + fpt.getTableName() + " WHERE " + FeedTable.Columns.CODE + " = ? "
				+ ((fromfeed.getCategory() != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "")
				+ ((fromfeed.getName() != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "")
				+ " ORDER BY " + FeedTable.Columns.CREATED + " DESC"
				+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : "");

		FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
		SQLiteDatabase db = getDbHelper(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, paramList);

		Map<String, String> entry;

		boolean hideReadFeed = mSettings.shouldHideReadFeed();

		if (cursor.moveToFirst()) {
			do {
				Feed f = th.newInstance(cursor);
				f.setCode(fromfeed.getCode());
				f.setName(fromfeed.getName());
				f.setCategory(fromfeed.getCategory());

				entry = getMapFromFeed(f);
				feedList.addIfLonger(entry);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return feedList;
	}

	/**
	 * Returns null for a null feed. Numbers become strings, and booleans become "yes" or "no".
	 */
	private HashMap<String, String> getMapFromFeed(Feed f) {
		HashMap<String, String> entry = null;
		if (f == null)
			return entry;

		entry = new HashMap<String, String>();
		entry.put("id", "" + f.getId());
		entry.put("code", f.getCode());
		entry.put("category", f.getCategory());
		entry.put("name", f.getName());
		entry.put("title", f.getTitle());
		entry.put("encoding", f.getEncoding());
		entry.put("maintitle", f.getMaintitle());
		entry.put("subtitle", f.getSubtitle());
		entry.put("link", f.getLink());
		entry.put("favicon", f.getFavicon());
		entry.put("description", f.getDescription());
		entry.put("description_short", f.getDescription_short());
		entry.put("pubdate", f.getPubdate());
		entry.put("timestamp", "" + f.getTimestamp());
		entry.put("image", f.getImage());
		entry.put("media", f.getMedia());
		entry.put("seek", "" + f.getSeek());
		entry.put("sponsorised", "" + f.getSponsorised());
		entry.put("alert", "" + f.getAlert());
		entry.put("readed", ((f.isReaded()) ? "yes" : "no"));
		entry.put("saved", ((f.isSaved()) ? "yes" : "no"));
		// A null created time is reported as the current time when the map is built.
		if (f.getCreated() != null) {
			entry.put("created", f.getCreated().toString());
		} else {
			Date d = new Date();
			entry.put("created", d.toString());
		}

		return entry;
	}
}
