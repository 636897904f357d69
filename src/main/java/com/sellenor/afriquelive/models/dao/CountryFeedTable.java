/*
 * Maps CountryFeed objects, the stored feed channels of a country and category, to a
 * fourteen-column table for the storm DAO layer. MyCountryFeedDao uses this table for its
 * position-sorted name query and its position updates. Columns, createSql and the index-based row
 * methods share one column order, from _id at 0 to LASTUPDATE at 13. Each value crosses between
 * object, SQL and string forms through its type's converter: ACTIVE is kept as integer 1 or 0, and
 * LASTUPDATE passes through DateConverter. Rows read as strings fall back to a new CountryFeed's
 * values for any column the cursor lacks.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.CountryFeed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Stored feed channels per country and category.
 */
public class CountryFeedTable extends TableHelper<CountryFeed> {

	/**
	 * Every row method depends on this order, for example CODE 1, CATEGORY 2, NAME 3, POSITION 7,
	 * ACTIVE 12 and LASTUPDATE 13. A new constant must also go, at the same index, into createSql,
	 * getRowValues, bindRowValues, getDefaultValues, newInstance, getEditableValues and
	 * buildFilter.
	 */
	public enum Columns implements Column {
		_id, CODE, CATEGORY, NAME, DESCRIPTION, URL, HASH, POSITION, METAKEY, SEEK, LOGO, WEBSITE, ACTIVE, LASTUPDATE;

		/**
		 * POSITION.asc() yields "POSITION ASC", the same ordering that
		 * MyCountryFeedDao.getStreamNameSorted writes out from the column name.
		 */
		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public CountryFeedTable() {
		super();
	}

	public String getTableName() {
		return "CountryFeed";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(CountryFeed obj) {
		return obj.getId();
	}

	public void setId(CountryFeed obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * POSITION, METAKEY, SEEK and ACTIVE are NOT NULL, matching the int and boolean fields that
	 * newInstance and getEditableValues handle as primitives. LASTUPDATE is the only non-key
	 * numeric column that may be NULL.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS CountryFeed("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "CODE TEXT,"
				+ "CATEGORY TEXT,"
				+ "NAME TEXT,"
				+ "DESCRIPTION TEXT,"
				+ "URL TEXT,"
				+ "HASH TEXT,"
				+ "POSITION INTEGER NOT NULL,"
				+ "METAKEY INTEGER NOT NULL,"
				+ "SEEK INTEGER NOT NULL,"
				+ "LOGO TEXT,"
				+ "WEBSITE TEXT,"
				+ "ACTIVE INTEGER NOT NULL,"
				+ "LASTUPDATE INTEGER)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS CountryFeed";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Columns are found by name, with a new CountryFeed's values for any the cursor lacks. ACTIVE
	 * is read as an int and rendered by BooleanConverter, and LASTUPDATE is read as a long and
	 * rendered by DateConverter. Index i of the result matches position i of Columns, which is the
	 * order bindRowValues expects.
	 */
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("CODE");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("CATEGORY");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("NAME");
		values[3] = pos < 0 ? defValues[3] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("DESCRIPTION");
		values[4] = pos < 0 ? defValues[4] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("URL");
		values[5] = pos < 0 ? defValues[5] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("HASH");
		values[6] = pos < 0 ? defValues[6] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("POSITION");
		values[7] = pos < 0 ? defValues[7] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("METAKEY");
		values[8] = pos < 0 ? defValues[8] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("SEEK");
		values[9] = pos < 0 ? defValues[9] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("LOGO");
		values[10] = pos < 0 ? defValues[10] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("WEBSITE");
		values[11] = pos < 0 ? defValues[11] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("ACTIVE");
		values[12] = pos < 0 ? defValues[12] : BooleanConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("LASTUPDATE");
		values[13] = pos < 0 ? defValues[13] : DateConverter.GET.toString(getLongOrNull(c, pos));
		return values;
	}

	/**
	 * InsertHelper is 1-based, so rowValues[i] binds to parameter i+1. For example, the position
	 * text at rowValues[7] is parsed by IntegerConverter and bound to parameter 8, the POSITION
	 * column. Indexes 7, 8, 9 and 12 feed NOT NULL columns, so those entries must be present for
	 * an insert.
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
			insHelper.bind(8, IntegerConverter.GET.fromString(rowValues[7]));
		}
		if (rowValues[8] == null) {
			insHelper.bindNull(9);
		} else {
			insHelper.bind(9, IntegerConverter.GET.fromString(rowValues[8]));
		}
		if (rowValues[9] == null) {
			insHelper.bindNull(10);
		} else {
			insHelper.bind(10, IntegerConverter.GET.fromString(rowValues[9]));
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
			// BooleanConverter.fromString reverses the text that getRowValues produced for ACTIVE,
			// giving the value stored in the integer column.
			insHelper.bind(13, BooleanConverter.GET.fromString(rowValues[12]));
		}
		if (rowValues[13] == null) {
			insHelper.bindNull(14);
		} else {
			insHelper.bind(14, DateConverter.GET.fromString(rowValues[13]));
		}
	}

	/**
	 * Each default is a new CountryFeed's field passed through its converter's toSql and then
	 * toString. This is the same string form getRowValues produces, and getRowValues uses it for
	 * any column the cursor lacks.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		CountryFeed defObj = new CountryFeed();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getCode()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getCategory()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getName()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getDescription()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getUrl()));
		values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getHash()));
		values[7] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getPosition()));
		values[8] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getMetakey()));
		values[9] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getSeek()));
		values[10] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getLogo()));
		values[11] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getWebsite()));
		values[12] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defObj.isActive()));
		values[13] = DateConverter.GET.toString(DateConverter.GET.toSql(defObj.getLastupdate()));
		return values;
	}

	/**
	 * Reads by position, so the cursor's columns must follow createSql order, as SELECT * over
	 * this table gives. POSITION, METAKEY and SEEK use getInt for the primitive int fields.
	 */
	public CountryFeed newInstance(Cursor c) {
		CountryFeed instance = new CountryFeed();
		instance.setId(c.getLong(0));
		instance.setCode(c.getString(1));
		instance.setCategory(c.getString(2));
		instance.setName(c.getString(3));
		instance.setDescription(c.getString(4));
		instance.setUrl(c.getString(5));
		instance.setHash(c.getString(6));
		instance.setPosition(c.getInt(7));
		instance.setMetakey(c.getInt(8));
		instance.setSeek(c.getInt(9));
		instance.setLogo(c.getString(10));
		instance.setWebsite(c.getString(11));
		// Only a stored 1 reads as true; 0 or any other integer reads as false.
		instance.setActive((c.getInt(12)) == 1);
		// LASTUPDATE is nullable, so it goes through getLongOrNull and DateConverter.fromSql
		// instead of getLong.
		instance.setLastupdate(DateConverter.GET.fromSql(getLongOrNull(c, 13)));
		return instance;
	}

	/**
	 * The map holds every column, including _id, so a caller that changes one field, as
	 * setPositionFromName does with position, still passes all values.
	 */
	public ContentValues getEditableValues(CountryFeed from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("CODE", from.getCode());
		map.put("CATEGORY", from.getCategory());
		map.put("NAME", from.getName());
		map.put("DESCRIPTION", from.getDescription());
		map.put("URL", from.getUrl());
		map.put("HASH", from.getHash());
		map.put("POSITION", Integer.valueOf(from.getPosition()));
		map.put("METAKEY", Integer.valueOf(from.getMetakey()));
		map.put("SEEK", Integer.valueOf(from.getSeek()));
		map.put("LOGO", from.getLogo());
		map.put("WEBSITE", from.getWebsite());
		// Writes 1 or 0, the values newInstance's == 1 test expects, so the flag survives a write
		// and a read.
		map.put("ACTIVE", Integer.valueOf(from.isActive() ? 1 : 0));
		map.put("LASTUPDATE", DateConverter.GET.toSql(from.getLastupdate()));
		return map;
	}

	/**
	 * A field that differs by != from a no-arg CountryFeed's value adds one equality, with strings
	 * and the date compared by reference. So an example that differs from new CountryFeed() only
	 * in code, category and name yields exactly CODE, CATEGORY and NAME conditions. A wanted value
	 * equal to the default, such as the default position, cannot be expressed.
	 */
	public Query buildFilter(Query filter, CountryFeed withFields) {
		CountryFeed defObj = new CountryFeed();
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		if (withFields.getCode() != defObj.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(withFields.getCode()));
		}
		if (withFields.getCategory() != defObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(withFields.getCategory()));
		}
		if (withFields.getName() != defObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(withFields.getName()));
		}
		if (withFields.getDescription() != defObj.getDescription()) {
			filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(withFields.getDescription()));
		}
		if (withFields.getUrl() != defObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(withFields.getUrl()));
		}
		if (withFields.getHash() != defObj.getHash()) {
			filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(withFields.getHash()));
		}
		if (withFields.getPosition() != defObj.getPosition()) {
			filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(withFields.getPosition()));
		}
		if (withFields.getMetakey() != defObj.getMetakey()) {
			filter = filter.eq(Columns.METAKEY, IntegerConverter.GET.toSql(withFields.getMetakey()));
		}
		if (withFields.getSeek() != defObj.getSeek()) {
			filter = filter.eq(Columns.SEEK, IntegerConverter.GET.toSql(withFields.getSeek()));
		}
		if (withFields.getLogo() != defObj.getLogo()) {
			filter = filter.eq(Columns.LOGO, StringConverter.GET.toSql(withFields.getLogo()));
		}
		if (withFields.getWebsite() != defObj.getWebsite()) {
			filter = filter.eq(Columns.WEBSITE, StringConverter.GET.toSql(withFields.getWebsite()));
		}
		// Active is compared as a boolean, so only the opposite of a new CountryFeed's flag can be
		// filtered on.
		if (withFields.isActive() != defObj.isActive()) {
			filter = filter.eq(Columns.ACTIVE, BooleanConverter.GET.toSql(withFields.isActive()));
		}
		if (withFields.getLastupdate() != defObj.getLastupdate()) {
			filter = filter.eq(Columns.LASTUPDATE, DateConverter.GET.toSql(withFields.getLastupdate()));
		}
		return filter;
	}

}
