/*
 * Maps FeedImages objects to and from the FeedImages SQLite table for the storm ORM. The order of
 * Columns is shared by the index into every String[] row, the 1-based InsertHelper bind positions
 * and the fixed cursor positions read in newInstance. getRowValues and bindRowValues carry rows as
 * strings through the type converters, and getDefaultValues fills any column a cursor lacks.
 * getEditableValues supplies column values for writes, and buildFilter turns a partly filled
 * object into equality conditions.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.FeedImages;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Article image rows, keyed by hash.
 */
public class FeedImagesTable extends TableHelper<FeedImages> {

	public enum Columns implements Column {
		_id, HASH, URL, LINK, STATUS, CREATED;

		/**
		 * The enum name is the SQL column name, so CREATED.asc() gives "CREATED ASC"; renaming a
		 * constant changes the column used in queries.
		 */
		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public FeedImagesTable() {
		super();
	}

	public String getTableName() {
		return "FeedImages";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(FeedImages obj) {
		return obj.getId();
	}

	public void setId(FeedImages obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * IF NOT EXISTS lets this run against a database that already has the table. The column order
	 * must match Columns, since newInstance reads by position.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS FeedImages("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "HASH TEXT,"
				+ "URL TEXT,"
				+ "LINK TEXT,"
				+ "STATUS INTEGER NOT NULL,"
				+ "CREATED INTEGER)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS FeedImages";
	}

	/**
	 * No upgrade statement is given for any old/new version pair.
	 */
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		// Columns are found by name, so the cursor may hold them in any order or leave some out; a
		// missing one gets index -1 and takes its default string.
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("HASH");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("URL");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("LINK");
		values[3] = pos < 0 ? defValues[3] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("STATUS");
		values[4] = pos < 0 ? defValues[4] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		pos = c.getColumnIndex("CREATED");
		values[5] = pos < 0 ? defValues[5] : DateConverter.GET.toString(getLongOrNull(c, pos));
		return values;
	}

	/**
	 * Entry i of rowValues binds to parameter i+1, so the array must follow Columns order. A null
	 * entry binds SQL NULL, which the NOT NULL STATUS column refuses.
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
			insHelper.bind(5, IntegerConverter.GET.fromString(rowValues[4]));
		}
		if (rowValues[5] == null) {
			insHelper.bindNull(6);
		} else {
			insHelper.bind(6, DateConverter.GET.fromString(rowValues[5]));
		}
	}

	/**
	 * Defaults come from a freshly constructed FeedImages, whatever its constructor leaves, turned
	 * to SQL form and then to a string.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		FeedImages defObj = new FeedImages();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getHash()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getUrl()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getLink()));
		values[4] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getStatus()));
		values[5] = DateConverter.GET.toString(DateConverter.GET.toSql(defObj.getCreated()));
		return values;
	}

	/**
	 * Reads positions 0 to 5, so the cursor must hold every column in table order, as SELECT * on
	 * this table does.
	 */
	public FeedImages newInstance(Cursor c) {
		FeedImages instance = new FeedImages();
		instance.setId(c.getLong(0));
		instance.setHash(c.getString(1));
		instance.setUrl(c.getString(2));
		instance.setLink(c.getString(3));
		instance.setStatus(c.getInt(4));
		// getLongOrNull lets a NULL CREATED reach the converter as null rather than as a number.
		instance.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 5)));
		return instance;
	}

	public ContentValues getEditableValues(FeedImages from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("HASH", from.getHash());
		map.put("URL", from.getUrl());
		map.put("LINK", from.getLink());
		map.put("STATUS", Integer.valueOf(from.getStatus()));
		map.put("CREATED", DateConverter.GET.toSql(from.getCreated()));
		return map;
	}

	/**
	 * Adds one equality condition for each field that differs, by !=, from a freshly built object.
	 * A field left as constructed adds nothing, so an object with only HASH set yields just HASH =
	 * that hash.
	 */
	public Query buildFilter(Query filter, FeedImages withFields) {
		FeedImages defObj = new FeedImages();
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		if (withFields.getHash() != defObj.getHash()) {
			filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(withFields.getHash()));
		}
		if (withFields.getUrl() != defObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(withFields.getUrl()));
		}
		if (withFields.getLink() != defObj.getLink()) {
			filter = filter.eq(Columns.LINK, StringConverter.GET.toSql(withFields.getLink()));
		}
		if (withFields.getStatus() != defObj.getStatus()) {
			filter = filter.eq(Columns.STATUS, IntegerConverter.GET.toSql(withFields.getStatus()));
		}
		if (withFields.getCreated() != defObj.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(withFields.getCreated()));
		}
		return filter;
	}

}
