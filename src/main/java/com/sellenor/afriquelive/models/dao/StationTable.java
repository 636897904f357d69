/*
 * Maps Station objects to the 16-column Station SQLite table for the storm ORM. Columns fixes one
 * order that the String[] row index, the InsertHelper parameter (index plus one) and the cursor
 * position in newInstance all follow. Text fields pass through as strings, POSITION and
 * FAVPOSITION as integers, FAVORITE as a 0/1 integer, and CREATED and LISTENLAST as longs through
 * DateConverter. getRowValues and bindRowValues copy rows as strings, getDefaultValues backs
 * columns a cursor lacks, getEditableValues gives the values to write, and buildFilter turns
 * changed fields into equality conditions.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Station;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Station rows (radios, TV channels and podcasts) kept per country; MyStationDao queries them by these columns.
 */
public class StationTable extends TableHelper<Station> {

	public enum Columns implements Column {
		_id, NAME, DESCRIPTION, BR, COUNTRY, HITS, GENRE, IMAGE, MT, SHOUTCAST, URL, POSITION, FAVORITE, FAVPOSITION, CREATED, LISTENLAST;

		/**
		 * Builds the ORDER BY term from the enum name, e.g. FAVPOSITION.asc() is "FAVPOSITION
		 * ASC". HITS and BR are TEXT columns, so sorting by them compares text, and "10" sorts
		 * before "9".
		 */
		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public StationTable() {
		super();
	}

	public String getTableName() {
		return "Station";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Station obj) {
		return obj.getId();
	}

	public void setId(Station obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * POSITION, FAVORITE and FAVPOSITION are NOT NULL; CREATED and LISTENLAST are nullable
	 * integers. The column order must stay in step with Columns and newInstance.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Station("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "NAME TEXT,"
				+ "DESCRIPTION TEXT,"
				+ "BR TEXT,"
				+ "COUNTRY TEXT,"
				+ "HITS TEXT,"
				+ "GENRE TEXT,"
				+ "IMAGE TEXT,"
				+ "MT TEXT,"
				+ "SHOUTCAST TEXT,"
				+ "URL TEXT,"
				+ "POSITION INTEGER NOT NULL,"
				+ "FAVORITE INTEGER NOT NULL,"
				+ "FAVPOSITION INTEGER NOT NULL,"
				+ "CREATED INTEGER,"
				+ "LISTENLAST INTEGER)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Station";
	}

	/**
	 * Returns null for every version pair; this table gives no upgrade statement.
	 */
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Each of the 16 slots is filled by looking its column up by name, so a cursor with only some
	 * columns still yields a full row. The missing ones take the strings from getDefaultValues.
	 */
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("NAME");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("DESCRIPTION");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("BR");
		values[3] = pos < 0 ? defValues[3] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("COUNTRY");
		values[4] = pos < 0 ? defValues[4] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("HITS");
		values[5] = pos < 0 ? defValues[5] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("GENRE");
		values[6] = pos < 0 ? defValues[6] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("IMAGE");
		values[7] = pos < 0 ? defValues[7] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("MT");
		values[8] = pos < 0 ? defValues[8] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("SHOUTCAST");
		values[9] = pos < 0 ? defValues[9] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("URL");
		values[10] = pos < 0 ? defValues[10] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("POSITION");
		values[11] = pos < 0 ? defValues[11] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("FAVORITE");
		// FAVORITE is read as an int and turned into a boolean string by BooleanConverter, not by
		// IntegerConverter.
		values[12] = pos < 0 ? defValues[12] : BooleanConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("FAVPOSITION");
		values[13] = pos < 0 ? defValues[13] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("CREATED");
		values[14] = pos < 0 ? defValues[14] : DateConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("LISTENLAST");
		values[15] = pos < 0 ? defValues[15] : DateConverter.GET.toString(getLongOrNull(c, pos));
		return values;
	}

	/**
	 * rowValues[k] binds to parameter k+1 for k from 0 to 15. A null entry binds SQL NULL, which
	 * the NOT NULL POSITION, FAVORITE and FAVPOSITION columns reject on insert.
	 */
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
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
			insHelper.bind(12, IntegerConverter.GET.fromString(rowValues[11]));
		}
		if (rowValues[12] == null) {
			insHelper.bindNull(13);
		} else {
			// BooleanConverter turns the FAVORITE string from getRowValues back into the value
			// that is bound.
			insHelper.bind(13, BooleanConverter.GET.fromString(rowValues[12]));
		}
		if (rowValues[13] == null) {
			insHelper.bindNull(14);
		} else {
			insHelper.bind(14, IntegerConverter.GET.fromString(rowValues[13]));
		}
		if (rowValues[14] == null) {
			insHelper.bindNull(15);
		} else {
			insHelper.bind(15, DateConverter.GET.fromString(rowValues[14]));
		}
		if (rowValues[15] == null) {
			insHelper.bindNull(16);
		} else {
			insHelper.bind(16, DateConverter.GET.fromString(rowValues[15]));
		}
	}

	/**
	 * Defaults are the fields of a freshly constructed Station, each converted to SQL form and
	 * then to a string. Columns missing from a cursor therefore read back as a new Station's
	 * values.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Station defObj = new Station();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getName()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getDescription()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getBr()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getCountry()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getHits()));
		values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getGenre()));
		values[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getImage()));
		values[8] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getMt()));
		values[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getShoutcast()));
		values[10] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getUrl()));
		values[11] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getPosition()));
		// Uses isFavorite, the boolean getter, and converts it with BooleanConverter.
		values[12] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defObj.isFavorite()));
		values[13] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getFavPosition()));
		values[14] = DateConverter.GET.toString(DateConverter.GET.toSql(defObj.getCreated()));
		values[15] = DateConverter.GET.toString(DateConverter.GET.toSql(defObj.getListenlast()));
		return values;
	}

	/**
	 * Reads positions 0 to 15 directly, so the cursor must return every column in table order, as
	 * SELECT * does; a narrower projection shifts values into the wrong fields.
	 */
	public Station newInstance(Cursor c) {
		Station instance = new Station();
		instance.setId(c.getLong(0));
		instance.setName(c.getString(1));
		instance.setDescription(c.getString(2));
		instance.setBr(c.getString(3));
		instance.setCountry(c.getString(4));
		instance.setHits(c.getString(5));
		instance.setGenre(c.getString(6));
		instance.setImage(c.getString(7));
		instance.setMt(c.getString(8));
		instance.setShoutcast(c.getString(9));
		instance.setUrl(c.getString(10));
		instance.setPosition(c.getInt(11));
		// Only a stored 1 counts as favorite; 0, or any other integer, gives false.
		instance.setFavorite((c.getInt(12)) == 1);
		instance.setFavPosition(c.getInt(13));
		// getLongOrNull lets a NULL CREATED or LISTENLAST reach DateConverter as null instead of
		// as 0.
		instance.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 14)));
		instance.setListenlast(DateConverter.GET.fromSql(getLongOrNull(c, 15)));
		return instance;
	}

	public ContentValues getEditableValues(Station from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("NAME", from.getName());
		map.put("DESCRIPTION", from.getDescription());
		map.put("BR", from.getBr());
		map.put("COUNTRY", from.getCountry());
		map.put("HITS", from.getHits());
		map.put("GENRE", from.getGenre());
		map.put("IMAGE", from.getImage());
		map.put("MT", from.getMt());
		map.put("SHOUTCAST", from.getShoutcast());
		map.put("URL", from.getUrl());
		map.put("POSITION", Integer.valueOf(from.getPosition()));
		// The boolean is written as 1 or 0, the same encoding newInstance reads back with == 1.
		map.put("FAVORITE", Integer.valueOf(from.isFavorite() ? 1 : 0));
		map.put("FAVPOSITION", Integer.valueOf(from.getFavPosition()));
		map.put("CREATED", DateConverter.GET.toSql(from.getCreated()));
		map.put("LISTENLAST", DateConverter.GET.toSql(from.getListenlast()));
		return map;
	}

	/**
	 * Adds an equality condition for each field that is != to the field of a new Station. A
	 * Station with only COUNTRY changed yields the single condition COUNTRY = that value, and one
	 * with COUNTRY and GENRE changed yields both. Fields left as constructed add nothing.
	 */
	public Query buildFilter(Query filter, Station withFields) {
		Station defObj = new Station();
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		if (withFields.getName() != defObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(withFields.getName()));
		}
		if (withFields.getDescription() != defObj.getDescription()) {
			filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(withFields.getDescription()));
		}
		if (withFields.getBr() != defObj.getBr()) {
			filter = filter.eq(Columns.BR, StringConverter.GET.toSql(withFields.getBr()));
		}
		if (withFields.getCountry() != defObj.getCountry()) {
			filter = filter.eq(Columns.COUNTRY, StringConverter.GET.toSql(withFields.getCountry()));
		}
		if (withFields.getHits() != defObj.getHits()) {
			filter = filter.eq(Columns.HITS, StringConverter.GET.toSql(withFields.getHits()));
		}
		if (withFields.getGenre() != defObj.getGenre()) {
			filter = filter.eq(Columns.GENRE, StringConverter.GET.toSql(withFields.getGenre()));
		}
		if (withFields.getImage() != defObj.getImage()) {
			filter = filter.eq(Columns.IMAGE, StringConverter.GET.toSql(withFields.getImage()));
		}
		if (withFields.getMt() != defObj.getMt()) {
			filter = filter.eq(Columns.MT, StringConverter.GET.toSql(withFields.getMt()));
		}
		if (withFields.getShoutcast() != defObj.getShoutcast()) {
			filter = filter.eq(Columns.SHOUTCAST, StringConverter.GET.toSql(withFields.getShoutcast()));
		}
		if (withFields.getUrl() != defObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(withFields.getUrl()));
		}
		if (withFields.getPosition() != defObj.getPosition()) {
			filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(withFields.getPosition()));
		}
		// FAVORITE can narrow the query only when it differs from a new Station's flag, so the
		// constructed flag value cannot be selected this way.
		if (withFields.isFavorite() != defObj.isFavorite()) {
			filter = filter.eq(Columns.FAVORITE, BooleanConverter.GET.toSql(withFields.isFavorite()));
		}
		if (withFields.getFavPosition() != defObj.getFavPosition()) {
			filter = filter.eq(Columns.FAVPOSITION, IntegerConverter.GET.toSql(withFields.getFavPosition()));
		}
		if (withFields.getCreated() != defObj.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(withFields.getCreated()));
		}
		if (withFields.getListenlast() != defObj.getListenlast()) {
			filter = filter.eq(Columns.LISTENLAST, DateConverter.GET.toSql(withFields.getListenlast()));
		}
		return filter;
	}

}
