/*
 * Maps Badge objects to a four-column SQLite table for the storm DAO layer. createSql, the Columns
 * enum and the row methods below share one column order, and each method reads or writes values by
 * index in that order. Rows cross as objects through newInstance and getEditableValues, and as
 * string arrays through getRowValues and bindRowValues, with getDefaultValues filling any column a
 * cursor lacks.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Badge;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Badge rows: one per category key, with its badge value and colour.
 */
public class BadgeTable extends TableHelper<Badge> {

	/**
	 * Declaration order is the column order: the row methods below assume _id at index 0, NAME at
	 * 1, VALUE at 2 and COLOR at 3. Adding or moving a constant means changing those indexes and
	 * createSql together.
	 */
	public enum Columns implements Column {
		_id, NAME, VALUE, COLOR;

		/**
		 * An enum constant's toString is its name, so NAME.asc() gives "NAME ASC" for an ORDER BY
		 * clause.
		 */
		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public BadgeTable() {
		super();
	}

	public String getTableName() {
		return "Badge";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Badge obj) {
		return obj.getId();
	}

	public void setId(Badge obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Badge("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "NAME TEXT,"
				+ "VALUE TEXT,"
				+ "COLOR TEXT)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Badge";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Looks each column up by name, so a cursor over fewer or reordered columns still works. A
	 * column the cursor lacks takes the string form of a new Badge's field, and index i of the
	 * result matches position i of Columns.
	 */
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("NAME");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("VALUE");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("COLOR");
		values[3] = pos < 0 ? defValues[3] : StringConverter.GET.toString(getStringOrNull(c, pos));
		return values;
	}

	/**
	 * InsertHelper parameters are 1-based, so rowValues[i] goes to parameter i+1; for example,
	 * rowValues[3] holds COLOR and goes to parameter 4. A null string binds SQL NULL.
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
	}

	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Badge defObj = new Badge();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getName()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getValue()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getColor()));
		return values;
	}

	/**
	 * Reads by position, not by name, so the cursor's columns must come in createSql order, as
	 * SELECT * over this table gives.
	 */
	public Badge newInstance(Cursor c) {
		Badge instance = new Badge();
		instance.setId(c.getLong(0));
		instance.setName(c.getString(1));
		instance.setValue(c.getString(2));
		instance.setColor(c.getString(3));
		return instance;
	}

	public ContentValues getEditableValues(Badge from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("NAME", from.getName());
		map.put("VALUE", from.getValue());
		map.put("COLOR", from.getColor());
		return map;
	}

	/**
	 * Adds an equality only for a field that differs, by !=, from a new Badge's value, and the
	 * strings are compared by reference. A field still at its constructor value adds no condition,
	 * so an example object cannot ask for that value.
	 */
	public Query buildFilter(Query filter, Badge withFields) {
		Badge defObj = new Badge();
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		if (withFields.getName() != defObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(withFields.getName()));
		}
		if (withFields.getValue() != defObj.getValue()) {
			filter = filter.eq(Columns.VALUE, StringConverter.GET.toSql(withFields.getValue()));
		}
		if (withFields.getColor() != defObj.getColor()) {
			filter = filter.eq(Columns.COLOR, StringConverter.GET.toSql(withFields.getColor()));
		}
		return filter;
	}

}
