/*
 * Maps Bannedmedia objects, each a name, a url and a creation time, to a table for the storm DAO
 * layer. It follows the same column-order contract as the other table helpers. CREATED is the only
 * non-text data column: it is stored as INTEGER, and DateConverter turns it to and from the
 * object's date each time it is read, bound, defaulted, put in an editable map or filtered.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Bannedmedia;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Banned media rows, looked up by name and url.
 */
public class BannedmediaTable extends TableHelper<Bannedmedia> {

	/**
	 * The row methods below read and write by index in this order: _id 0, NAME 1, URL 2, CREATED
	 * 3.
	 */
	public enum Columns implements Column {
		_id, NAME, URL, CREATED;

		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public BannedmediaTable() {
		super();
	}

	public String getTableName() {
		return "Bannedmedia";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Bannedmedia obj) {
		return obj.getId();
	}

	public void setId(Bannedmedia obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * CREATED carries no NOT NULL, so a row may be stored without a creation time.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Bannedmedia("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "NAME TEXT,"
				+ "URL TEXT,"
				+ "CREATED INTEGER)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Bannedmedia";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Columns are found by name, and a missing one falls back to a new Bannedmedia's value.
	 * CREATED is read as a long and turned into text by DateConverter's toString, so index 3 holds
	 * that converter's string form.
	 */
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("NAME");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("URL");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("CREATED");
		values[3] = pos < 0 ? defValues[3] : DateConverter.GET.toString(getLongOrNull(c, pos));
		return values;
	}

	/**
	 * rowValues[i] goes to parameter i+1. At index 3, DateConverter.fromString reverses the text
	 * form that getRowValues produced before the value is bound to CREATED.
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
			insHelper.bind(4, DateConverter.GET.fromString(rowValues[3]));
		}
	}

	/**
	 * Each default is a new Bannedmedia's field passed through the SQL converter and then to its
	 * string form, the same form getRowValues produces.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Bannedmedia defObj = new Bannedmedia();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getName()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getUrl()));
		values[3] = DateConverter.GET.toString(DateConverter.GET.toSql(defObj.getCreated()));
		return values;
	}

	/**
	 * Reads by position in createSql order. CREATED goes through getLongOrNull and
	 * DateConverter.fromSql instead of a plain getLong, so a stored NULL is passed to the
	 * converter as null and not read as a number.
	 */
	public Bannedmedia newInstance(Cursor c) {
		Bannedmedia instance = new Bannedmedia();
		instance.setId(c.getLong(0));
		instance.setName(c.getString(1));
		instance.setUrl(c.getString(2));
		instance.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 3)));
		return instance;
	}

	/**
	 * The map also carries _id. CREATED is stored in the same converted form that buildFilter
	 * compares against.
	 */
	public ContentValues getEditableValues(Bannedmedia from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("NAME", from.getName());
		map.put("URL", from.getUrl());
		map.put("CREATED", DateConverter.GET.toSql(from.getCreated()));
		return map;
	}

	/**
	 * A field enters the filter only when it differs by != from a new Bannedmedia's value. Strings
	 * and the date are compared by reference, so a field left at its constructor value adds no
	 * condition.
	 */
	public Query buildFilter(Query filter, Bannedmedia withFields) {
		Bannedmedia defObj = new Bannedmedia();
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		if (withFields.getName() != defObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(withFields.getName()));
		}
		if (withFields.getUrl() != defObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(withFields.getUrl()));
		}
		if (withFields.getCreated() != defObj.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(withFields.getCreated()));
		}
		return filter;
	}

}
