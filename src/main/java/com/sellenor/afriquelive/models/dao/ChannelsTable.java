/*
 * Maps Channels objects to a seven-column table for the storm DAO layer. Each row holds a country,
 * a category, a name, a url, a hash and a seek value. createSql, the Columns enum and the
 * index-based row methods share one column order. Each value crosses through its type's converter:
 * Long for _id, Integer for SEEK and String for the rest. Object rows pass through newInstance and
 * getEditableValues. String rows pass through getRowValues and bindRowValues, and getDefaultValues
 * fills any column a cursor lacks.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Channels;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Feed channel rows from the server's country media, one per country and name.
 */
public class ChannelsTable extends TableHelper<Channels> {

	/**
	 * The row methods below rely on this order: _id 0, COUNTRY 1, CATEGORY 2, NAME 3, URL 4, HASH
	 * 5, SEEK 6. Adding or moving a constant means changing every one of those indexes and
	 * createSql.
	 */
	public enum Columns implements Column {
		_id, COUNTRY, CATEGORY, NAME, URL, HASH, SEEK;

		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public ChannelsTable() {
		super();
	}

	public String getTableName() {
		return "Channels";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Channels obj) {
		return obj.getId();
	}

	public void setId(Channels obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * SEEK is INTEGER NOT NULL, matching the primitive int that newInstance reads with getInt and
	 * that getEditableValues boxes. Index 6 of a string row must therefore hold a value when it is
	 * inserted.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Channels("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "COUNTRY TEXT,"
				+ "CATEGORY TEXT,"
				+ "NAME TEXT,"
				+ "URL TEXT,"
				+ "HASH TEXT,"
				+ "SEEK INTEGER NOT NULL)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Channels";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Columns are found by name, so the cursor's order does not matter here. A missing column
	 * falls back to a new Channels' value, and SEEK is read through getIntOrNull and rendered by
	 * IntegerConverter.
	 */
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("COUNTRY");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("CATEGORY");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("NAME");
		values[3] = pos < 0 ? defValues[3] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("URL");
		values[4] = pos < 0 ? defValues[4] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("HASH");
		values[5] = pos < 0 ? defValues[5] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("SEEK");
		values[6] = pos < 0 ? defValues[6] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		return values;
	}

	/**
	 * InsertHelper is 1-based, so rowValues[i] binds to parameter i+1. For example, the SEEK text
	 * at rowValues[6] is parsed by IntegerConverter.fromString and bound to parameter 7. A null
	 * entry binds SQL NULL.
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
			insHelper.bind(7, IntegerConverter.GET.fromString(rowValues[6]));
		}
	}

	/**
	 * Each default is a new Channels' field passed through toSql and then toString, the same
	 * string form getRowValues builds from a cursor.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Channels defObj = new Channels();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getCountry()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getCategory()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getName()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getUrl()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getHash()));
		values[6] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getSeek()));
		return values;
	}

	/**
	 * Positional, unlike getRowValues: the cursor must list its columns in createSql order. SEEK
	 * uses getInt because the field is a primitive int.
	 */
	public Channels newInstance(Cursor c) {
		Channels instance = new Channels();
		instance.setId(c.getLong(0));
		instance.setCountry(c.getString(1));
		instance.setCategory(c.getString(2));
		instance.setName(c.getString(3));
		instance.setUrl(c.getString(4));
		instance.setHash(c.getString(5));
		instance.setSeek(c.getInt(6));
		return instance;
	}

	/**
	 * The map carries _id as well as the six data columns, with SEEK boxed as an Integer.
	 */
	public ContentValues getEditableValues(Channels from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("COUNTRY", from.getCountry());
		map.put("CATEGORY", from.getCategory());
		map.put("NAME", from.getName());
		map.put("URL", from.getUrl());
		map.put("HASH", from.getHash());
		map.put("SEEK", Integer.valueOf(from.getSeek()));
		return map;
	}

	/**
	 * Each field that differs by != from a new Channels' value adds one equality. For example, an
	 * example object that differs only in country gives the single condition COUNTRY equal to that
	 * value. Seek is compared as an int, so a seek equal to the default cannot be filtered on.
	 */
	public Query buildFilter(Query filter, Channels withFields) {
		Channels defObj = new Channels();
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		if (withFields.getCountry() != defObj.getCountry()) {
			filter = filter.eq(Columns.COUNTRY, StringConverter.GET.toSql(withFields.getCountry()));
		}
		if (withFields.getCategory() != defObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(withFields.getCategory()));
		}
		if (withFields.getName() != defObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(withFields.getName()));
		}
		if (withFields.getUrl() != defObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(withFields.getUrl()));
		}
		if (withFields.getHash() != defObj.getHash()) {
			filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(withFields.getHash()));
		}
		if (withFields.getSeek() != defObj.getSeek()) {
			filter = filter.eq(Columns.SEEK, IntegerConverter.GET.toSql(withFields.getSeek()));
		}
		return filter;
	}

}
