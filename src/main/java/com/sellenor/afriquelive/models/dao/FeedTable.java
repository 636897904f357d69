/*
 * Maps Feed objects to and from rows of the SQLite table "Feed" for the Storm TableHelper base
 * class. The Columns enum fixes one column order, and createSql, getRowValues, bindRowValues,
 * getDefaultValues and newInstance all rely on that order matching position for position. Rows are
 * read either by position into a Feed (newInstance) or by column name into a string array
 * (getRowValues), which bindRowValues turns back into typed values for an InsertHelper.
 * getEditableValues writes a Feed out as named ContentValues. buildFilter turns every field that
 * differs from a freshly constructed Feed into an equality condition on a Query.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Feed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Helpers such as getLongOrNull, getStringOrNull and getIntOrNull are not declared here and come
 * from the TableHelper superclass.
 */
public class FeedTable extends TableHelper<Feed> {

	/**
	 * Declaration order is the column order: _id is index 0 and SAVED is index 25, and every array
	 * index and InsertHelper slot in this class follows it. Adding, removing or moving a constant
	 * means changing createSql, getRowValues, bindRowValues, getDefaultValues, newInstance,
	 * getEditableValues and buildFilter to match. The constant names double as SQL column names,
	 * since an enum's toString gives its name.
	 */
	public enum Columns implements Column {
		_id, CODE, CATEGORY, ADD_CATEGORY, NAME, ARTICLES, ENCODING, MAINTITLE, TITLE, SUBTITLE, DESCRIPTION, DESCRIPTION_SHORT,
		PUBDATE, TIMESTAMP, LINK, FAVICON, IMAGE, MEDIA, 
		READCOUNTER, SPONSORISED, ALERT, SEEK, 
		CREATED, SEEN, 
		READED, SAVED;

		/**
		 * Builds an ORDER BY fragment from the constant's name, for example TITLE gives "TITLE
		 * ASC".
		 */
		public String asc() {
			return this + " ASC";
		}

		/**
		 * Same as asc with the descending keyword, for example PUBDATE gives "PUBDATE DESC".
		 */
		public String desc() {
			return this + " DESC";
		}
	};

	public FeedTable() {
		super();
	}

	public String getTableName() {
		return "Feed";
	}

	/**
	 * The 26 constants returned here size the value arrays built in getRowValues and
	 * getDefaultValues.
	 */
	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Feed obj) {
		return obj.getId();
	}

	public void setId(Feed obj, long id) {
		obj.setId(id);
	}

	/**
	 * _id is the key column; createSql declares it INTEGER PRIMARY KEY AUTOINCREMENT.
	 */
	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * IF NOT EXISTS lets this statement run against a database that already has the table without
	 * raising an error. Column order must match the Columns enum, because bindRowValues and
	 * newInstance address columns by position. READCOUNTER, SPONSORISED, ALERT, SEEK, READED and
	 * SAVED are NOT NULL, so an insert that binds null to any of them is rejected by SQLite.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Feed("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "CODE TEXT,"
				+ "CATEGORY TEXT,"
				+ "ADD_CATEGORY TEXT,"
				+ "NAME TEXT,"
				+ "ARTICLES TEXT,"
				+ "ENCODING TEXT,"
				+ "MAINTITLE TEXT,"
				+ "TITLE TEXT,"
				+ "SUBTITLE TEXT,"
				+ "DESCRIPTION TEXT,"
				+ "DESCRIPTION_SHORT TEXT,"
				+ "PUBDATE TEXT,"
				+ "TIMESTAMP TEXT,"
				+ "LINK TEXT,"
				+ "FAVICON TEXT,"
				+ "IMAGE TEXT,"
				+ "MEDIA TEXT,"
				+ "READCOUNTER INTEGER NOT NULL,"
				+ "SPONSORISED INTEGER NOT NULL,"
				+ "ALERT INTEGER NOT NULL,"
				+ "SEEK INTEGER NOT NULL,"
				+ "CREATED INTEGER,"
				+ "SEEN INTEGER," 
				+ "READED INTEGER NOT NULL," 
				+ "SAVED INTEGER NOT NULL)";
	}

	/**
	 * IF EXISTS makes dropping an absent table a no-op instead of an error.
	 */
	public String dropSql() {
		return "DROP TABLE IF EXISTS Feed";
	}

	/**
	 * Returns null whatever the version pair, so no upgrade statement for this table comes from
	 * here.
	 */
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Produces one string per column in Columns order, looking each column up by name so the
	 * cursor may hold only some of the columns in any order. A column the cursor lacks
	 * (getColumnIndex gives -1) takes the matching entry of getDefaultValues. For example, a
	 * cursor with only _id and TITLE fills values[0] and values[8] from the row and the other 24
	 * entries from the defaults. The OrNull readers keep SQL NULLs as nulls rather than zeros.
	 */
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		// Computed once per call, because getDefaultValues builds a new Feed each time it runs.
		String[] defValues = getDefaultValues();
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("CODE");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("CATEGORY");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("ADD_CATEGORY");
		values[3] = pos < 0 ? defValues[3] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("NAME");
		values[4] = pos < 0 ? defValues[4] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("ARTICLES");
		values[5] = pos < 0 ? defValues[5] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("ENCODING");
		values[6] = pos < 0 ? defValues[6] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("MAINTITLE");
		values[7] = pos < 0 ? defValues[7] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("TITLE");
		values[8] = pos < 0 ? defValues[8] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("SUBTITLE");
		values[9] = pos < 0 ? defValues[9] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("DESCRIPTION");
		values[10] = pos < 0 ? defValues[10] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("DESCRIPTION_SHORT");
		values[11] = pos < 0 ? defValues[11] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("PUBDATE");
		values[12] = pos < 0 ? defValues[12] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("TIMESTAMP");
		values[13] = pos < 0 ? defValues[13] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("LINK");
		values[14] = pos < 0 ? defValues[14] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("FAVICON");
		values[15] = pos < 0 ? defValues[15] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("IMAGE");
		values[16] = pos < 0 ? defValues[16] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("MEDIA");
		values[17] = pos < 0 ? defValues[17] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("READCOUNTER");
		values[18] = pos < 0 ? defValues[18] : IntegerConverter.GET
				.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("SPONSORISED");
		values[19] = pos < 0 ? defValues[19] : IntegerConverter.GET
				.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("ALERT");
		values[20] = pos < 0 ? defValues[20] : IntegerConverter.GET
				.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("SEEK");
		values[21] = pos < 0 ? defValues[21] : IntegerConverter.GET
				.toString(getIntOrNull(c, pos));
		// Date columns are read as longs and turned into text by DateConverter; bindRowValues
		// parses them back with the same converter, so both sides must stay in step.
		pos = c.getColumnIndex("CREATED");
		values[22] = pos < 0 ? defValues[22] : DateConverter.GET
				.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("SEEN");
		values[23] = pos < 0 ? defValues[23] : DateConverter.GET
				.toString(getLongOrNull(c, pos));
		// Booleans are stored as integers; BooleanConverter renders the integer read here, and
		// bindRowValues reverses it.
		pos = c.getColumnIndex("READED");
		values[24] = pos < 0 ? defValues[24] : BooleanConverter.GET
				.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("SAVED");
		values[25] = pos < 0 ? defValues[25] : BooleanConverter.GET
				.toString(getIntOrNull(c, pos));
		return values;
	}

	/**
	 * Inverse of getRowValues: each rowValues[i] is parsed with the converter that produced it and
	 * bound to InsertHelper slot i + 1, because the slots are 1-based while the array is 0-based.
	 * For example, rowValues[8] holding a title is bound to slot 9, the TITLE column. A null entry
	 * binds SQL NULL instead of going through a converter. The mapping holds only while the
	 * table's column order matches the Columns enum.
	 */
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
		// A null id binds NULL into the INTEGER PRIMARY KEY column, which makes SQLite assign the
		// next row id on insert.
		if (rowValues[0] == null) {
			insHelper.bindNull(1);
		} else {
			insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));
		}
		if (rowValues[1] == null) {
			insHelper.bindNull(2);
		} else {
			insHelper.bind(2, StringConverter.GET.fromString(rowValues[1]));
		}
		if (rowValues[2] == null) {
			insHelper.bindNull(3);
		} else {
			insHelper.bind(3, StringConverter.GET.fromString(rowValues[2]));
		}
		if (rowValues[3] == null) {
			insHelper.bindNull(4);
		} else {
			insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
		}
		if (rowValues[4] == null) {
			insHelper.bindNull(5);
		} else {
			insHelper.bind(5, StringConverter.GET.fromString(rowValues[4]));
		}
		if (rowValues[5] == null) {
			insHelper.bindNull(6);
		} else {
			insHelper.bind(6, StringConverter.GET.fromString(rowValues[5]));
		}
		if (rowValues[6] == null) {
			insHelper.bindNull(7);
		} else {
			insHelper.bind(7, StringConverter.GET.fromString(rowValues[6]));
		}
		if (rowValues[7] == null) {
			insHelper.bindNull(8);
		} else {
			insHelper.bind(8, StringConverter.GET.fromString(rowValues[7]));
		}
		if (rowValues[8] == null) {
			insHelper.bindNull(9);
		} else {
			insHelper.bind(9, StringConverter.GET.fromString(rowValues[8]));
		}
		if (rowValues[9] == null) {
			insHelper.bindNull(10);
		} else {
			insHelper.bind(10, StringConverter.GET.fromString(rowValues[9]));
		}
		if (rowValues[10] == null) {
			insHelper.bindNull(11);
		} else {
			insHelper.bind(11, StringConverter.GET.fromString(rowValues[10]));
		}
		if (rowValues[11] == null) {
			insHelper.bindNull(12);
		} else {
			insHelper.bind(12, StringConverter.GET.fromString(rowValues[11]));
		}
		if (rowValues[12] == null) {
			insHelper.bindNull(13);
		} else {
			insHelper.bind(13, StringConverter.GET.fromString(rowValues[12]));
		}
		if (rowValues[13] == null) {
			insHelper.bindNull(14);
		} else {
			insHelper.bind(14, StringConverter.GET.fromString(rowValues[13]));
		}
		if (rowValues[14] == null) {
			insHelper.bindNull(15);
		} else {
			insHelper.bind(15, StringConverter.GET.fromString(rowValues[14]));
		}
		if (rowValues[15] == null) {
			insHelper.bindNull(16);
		} else {
			insHelper.bind(16, StringConverter.GET.fromString(rowValues[15]));
		}
		if (rowValues[16] == null) {
			insHelper.bindNull(17);
		} else {
			insHelper.bind(17, StringConverter.GET.fromString(rowValues[16]));
		}
		if (rowValues[17] == null) {
			insHelper.bindNull(18);
		} else {
			insHelper.bind(18, StringConverter.GET.fromString(rowValues[17]));
		}
		// From here on the four integer columns are NOT NULL in createSql, so a null entry bound
		// here makes the insert fail.
		if (rowValues[18] == null) {
			insHelper.bindNull(19);
		} else {
			insHelper.bind(19, IntegerConverter.GET.fromString(rowValues[18]));
		}
		if (rowValues[19] == null) {
			insHelper.bindNull(20);
		} else {
			insHelper.bind(20, IntegerConverter.GET.fromString(rowValues[19]));
		}
		if (rowValues[20] == null) {
			insHelper.bindNull(21);
		} else {
			insHelper.bind(21, IntegerConverter.GET.fromString(rowValues[20]));
		}
		if (rowValues[21] == null) {
			insHelper.bindNull(22);
		} else {
			insHelper.bind(22, IntegerConverter.GET.fromString(rowValues[21]));
		}
		// CREATED and SEEN allow NULL, so a null date entry is stored as NULL.
		if (rowValues[22] == null) {
			insHelper.bindNull(23);
		} else {
			insHelper.bind(23, DateConverter.GET.fromString(rowValues[22]));
		}
		if (rowValues[23] == null) {
			insHelper.bindNull(24);
		} else {
			insHelper.bind(24, DateConverter.GET.fromString(rowValues[23]));
		}
		// READED and SAVED are NOT NULL, so their entries must carry a value to insert.
		if (rowValues[24] == null) {
			insHelper.bindNull(25);
		} else {
			insHelper.bind(25, BooleanConverter.GET.fromString(rowValues[24]));
		}
		if (rowValues[25] == null) {
			insHelper.bindNull(26);
		} else {
			insHelper.bind(26, BooleanConverter.GET.fromString(rowValues[25]));
		}
	}

	/**
	 * Takes the defaults from a freshly constructed Feed, passing each field through the
	 * converter's toSql and then toString. This gives the same text form that getRowValues
	 * produces from a cursor, so a default can stand in for a missing column. Changing the initial
	 * field values of Feed changes these defaults and also which fields buildFilter treats as set.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Feed defObj = new Feed();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj
				.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getCode()));
		values[2] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getCategory()));
		values[3] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getAdd_category()));
		values[4] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getName()));
		values[5] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getArticles()));
		values[6] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getEncoding()));
		values[7] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getMaintitle()));
		values[8] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getTitle()));
		values[9] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getSubtitle()));
		values[10] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getDescription()));
		values[11] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj
				.getDescription_short()));
		values[12] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getPubdate()));
		values[13] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getTimestamp()));
		values[14] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getLink()));
		values[15] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getFavicon()));
		values[16] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getImage()));
		values[17] = StringConverter.GET.toString(StringConverter.GET
				.toSql(defObj.getMedia()));
		values[18] = IntegerConverter.GET.toString(IntegerConverter.GET
				.toSql(defObj.getReadcounter()));
		values[19] = IntegerConverter.GET.toString(IntegerConverter.GET
				.toSql(defObj.getSponsorised()));
		values[20] = IntegerConverter.GET.toString(IntegerConverter.GET
				.toSql(defObj.getAlert()));
		values[21] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj
				.getSeek()));
		values[22] = DateConverter.GET.toString(DateConverter.GET
				.toSql(defObj.getCreated()));
		values[23] = DateConverter.GET.toString(DateConverter.GET.toSql(defObj
				.getSeen()));
		values[24] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defObj
				.isReaded()));
		values[25] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defObj
				.isSaved()));
		return values;
	}

	/**
	 * Reads strictly by position 0 to 25 rather than by name, so the cursor must hold every column
	 * in Columns order, as a full-row query on this table does. A cursor with fewer or reordered
	 * columns gives wrong fields or fails; getRowValues is the name-based path.
	 */
	public Feed newInstance(Cursor c) {
		Feed instance = new Feed();
		instance.setId(c.getLong(0));
		instance.setCode(c.getString(1));
		instance.setCategory(c.getString(2));
		instance.setAdd_category(c.getString(3));
		instance.setName(c.getString(4));
		instance.setArticles(c.getString(5));
		instance.setEncoding(c.getString(6));
		instance.setMaintitle(c.getString(7));
		instance.setTitle(c.getString(8));
		instance.setSubtitle(c.getString(9));
		instance.setDescription(c.getString(10));
		instance.setDescription_short(c.getString(11));
		instance.setPubdate(c.getString(12));
		instance.setTimestamp(c.getString(13));
		instance.setLink(c.getString(14));
		instance.setFavicon(c.getString(15));
		instance.setImage(c.getString(16));
		instance.setMedia(c.getString(17));
		instance.setReadcounter(c.getInt(18));
		instance.setSponsorised(c.getInt(19));
		instance.setAlert(c.getInt(20));
		instance.setSeek(c.getInt(21));
		// CREATED and SEEN go through getLongOrNull so that a NULL stays null before
		// DateConverter.fromSql, instead of becoming 0.
		instance.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 22)));
		instance.setSeen(DateConverter.GET.fromSql(getLongOrNull(c, 23)));
		// Only a stored 1 gives true; 0 or any other integer, such as 2, gives false, matching the
		// 1/0 that getEditableValues writes.
		instance.setReaded((c.getInt(24)) == 1);
		instance.setSaved((c.getInt(25)) == 1);
		return instance;
	}

	/**
	 * Keys are the column names, so order does not matter here, unlike in bindRowValues. _id is
	 * included, so the map carries the object's current id along with the other fields.
	 */
	public ContentValues getEditableValues(Feed from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("CODE", from.getCode());
		map.put("CATEGORY", from.getCategory());
		map.put("ADD_CATEGORY", from.getAdd_category());
		map.put("NAME", from.getName());
		map.put("ARTICLES", from.getArticles());
		map.put("ENCODING", from.getEncoding());
		map.put("MAINTITLE", from.getMaintitle());
		map.put("TITLE", from.getTitle());
		map.put("SUBTITLE", from.getSubtitle());
		map.put("DESCRIPTION", from.getDescription());
		map.put("DESCRIPTION_SHORT", from.getDescription_short());
		map.put("PUBDATE", from.getPubdate());
		map.put("TIMESTAMP", from.getTimestamp());
		map.put("LINK", from.getLink());
		map.put("FAVICON", from.getFavicon());
		map.put("IMAGE", from.getImage());
		map.put("MEDIA", from.getMedia());
		map.put("READCOUNTER", Integer.valueOf(from.getReadcounter()));
		map.put("SPONSORISED", Integer.valueOf(from.getSponsorised()));
		map.put("ALERT", Integer.valueOf(from.getAlert()));
		map.put("SEEK", Integer.valueOf(from.getSeek()));
		// DateConverter.toSql turns the date into the form kept in the INTEGER date columns;
		// newInstance reverses it with fromSql.
		map.put("CREATED", DateConverter.GET.toSql(from.getCreated()));
		map.put("SEEN", DateConverter.GET.toSql(from.getSeen()));
		// Booleans are written as 1 or 0, the form that newInstance tests with == 1.
		map.put("READED", Integer.valueOf(from.isReaded() ? 1 : 0));
		map.put("SAVED", Integer.valueOf(from.isSaved() ? 1 : 0));
		return map;
	}

	/**
	 * Builds a query by example: each field of withFields that differs from a fresh Feed under !=
	 * adds an eq condition, and the conditions are chained onto the incoming filter. A field left
	 * at its default adds nothing, so this method cannot filter for a column holding its default
	 * value. For example, a Feed with only its title set to a different value yields
	 * filter.eq(TITLE, that title) and nothing else.
	 */
	public Query buildFilter(Query filter, Feed withFields) {
		// Baseline object; a field counts as set only when its value differs from this one.
		Feed defObj = new Feed();
		// The id is included only when it differs from the id of a new Feed.
		if (withFields.getId() != defObj.getId()) {
			filter = filter
					.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		// For the String fields the test is != on references, applied as written to each text
		// column below.
		if (withFields.getCode() != defObj.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(withFields.getCode()));
		}
		if (withFields.getCategory() != defObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET
					.toSql(withFields.getCategory()));
		}
		if (withFields.getAdd_category() != defObj.getAdd_category()) {
			filter = filter.eq(Columns.ADD_CATEGORY, StringConverter.GET
					.toSql(withFields.getAdd_category()));
		}
		if (withFields.getName() != defObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(withFields
					.getName()));
		}
		if (withFields.getArticles() != defObj.getArticles()) {
			filter = filter.eq(Columns.ARTICLES, StringConverter.GET.toSql(withFields
					.getArticles()));
		}
		if (withFields.getEncoding() != defObj.getEncoding()) {
			filter = filter.eq(Columns.ENCODING, StringConverter.GET
					.toSql(withFields.getEncoding()));
		}
		if (withFields.getMaintitle() != defObj.getMaintitle()) {
			filter = filter.eq(Columns.MAINTITLE, StringConverter.GET
					.toSql(withFields.getMaintitle()));
		}
		if (withFields.getTitle() != defObj.getTitle()) {
			filter = filter.eq(Columns.TITLE, StringConverter.GET.toSql(withFields
					.getTitle()));
		}
		if (withFields.getSubtitle() != defObj.getSubtitle()) {
			filter = filter.eq(Columns.SUBTITLE, StringConverter.GET
					.toSql(withFields.getSubtitle()));
		}
		if (withFields.getDescription() != defObj.getDescription()) {
			filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET
					.toSql(withFields.getDescription()));
		}
		if (withFields.getDescription_short() != defObj.getDescription_short()) {
			filter = filter.eq(Columns.DESCRIPTION_SHORT, StringConverter.GET
					.toSql(withFields.getDescription_short()));
		}
		if (withFields.getPubdate() != defObj.getPubdate()) {
			filter = filter.eq(Columns.PUBDATE, StringConverter.GET
					.toSql(withFields.getPubdate()));
		}
		if (withFields.getTimestamp() != defObj.getTimestamp()) {
			filter = filter.eq(Columns.TIMESTAMP, StringConverter.GET
					.toSql(withFields.getTimestamp()));
		}
		if (withFields.getLink() != defObj.getLink()) {
			filter = filter.eq(Columns.LINK, StringConverter.GET
					.toSql(withFields.getLink()));
		}
		if (withFields.getFavicon() != defObj.getFavicon()) {
			filter = filter.eq(Columns.FAVICON, StringConverter.GET.toSql(withFields
					.getFavicon()));
		}
		if (withFields.getImage() != defObj.getImage()) {
			filter = filter.eq(Columns.IMAGE, StringConverter.GET.toSql(withFields
					.getImage()));
		}
		if (withFields.getMedia() != defObj.getMedia()) {
			filter = filter.eq(Columns.MEDIA, StringConverter.GET.toSql(withFields
					.getMedia()));
		}

		// The integer columns use the same test, so a count equal to the default adds no
		// condition.
		if (withFields.getReadcounter() != defObj.getReadcounter()) {
			filter = filter.eq(Columns.READCOUNTER, IntegerConverter.GET
					.toSql(withFields.getReadcounter()));
		}
        if (withFields.getSponsorised() != defObj.getSponsorised()) {
            filter = filter.eq(Columns.SPONSORISED, IntegerConverter.GET
					.toSql(withFields.getSponsorised()));
        }		
        if (withFields.getAlert() != defObj.getAlert()) {
            filter = filter.eq(Columns.ALERT, IntegerConverter.GET
					.toSql(withFields.getAlert()));
        }		
		if (withFields.getSeek() != defObj.getSeek()) {
			filter = filter.eq(Columns.SEEK, IntegerConverter.GET
					.toSql(withFields.getSeek()));
		}
		// Dates are compared with != against the default and converted with DateConverter.toSql
		// for the condition.
		if (withFields.getCreated() != defObj.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET
					.toSql(withFields.getCreated()));
		}
		if (withFields.getSeen() != defObj.getSeen()) {
			filter = filter.eq(Columns.SEEN, DateConverter.GET.toSql(withFields
					.getSeen()));
		}
		// A boolean becomes a condition only when it differs from the default, so only the
		// non-default value can be filtered on.
		if (withFields.isReaded() != defObj.isReaded()) {
			filter = filter.eq(Columns.READED, BooleanConverter.GET
					.toSql(withFields.isReaded()));
		}
		if (withFields.isSaved() != defObj.isSaved()) {
			filter = filter.eq(Columns.SAVED, BooleanConverter.GET
					.toSql(withFields.isSaved()));
		}
		// With no field differing from the defaults, the incoming filter comes back with no
		// conditions added.
		return filter;
	}

}
