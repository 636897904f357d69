/*
 * Maps FeedPosition objects, with a code, name, category, integer counter and last-read date, to
 * the FeedPosition SQLite table for the storm ORM. The Columns enum fixes one order that every
 * String[] row, every InsertHelper parameter number and every cursor position in newInstance
 * follows. Rows travel as strings through getRowValues and bindRowValues, with getDefaultValues
 * covering columns missing from a cursor. getEditableValues gives the values to write, and
 * buildFilter builds a query from the fields a caller has changed.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.FeedPosition;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Feed channel read counters.
 */
public class FeedPositionTable extends TableHelper<FeedPosition> {

	public enum Columns implements Column {
		_id, CODE, NAME, CATEGORY, COUNTER, LASTREAD;

		/**
		 * Returns the constant's name plus " ASC", so COUNTER.asc() is "COUNTER ASC"; the enum
		 * names are the table's column names.
		 */
		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public FeedPositionTable() {
		super();
	}

	public String getTableName() {
		return "FeedPosition";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(FeedPosition obj) {
		return obj.getId();
	}

	public void setId(FeedPosition obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * COUNTER is NOT NULL and LASTREAD is nullable. The column order matches Columns and the
	 * positions newInstance reads.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS FeedPosition("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "CODE TEXT,"
				+ "NAME TEXT,"
				+ "CATEGORY TEXT,"
				+ "COUNTER INTEGER NOT NULL,"
				+ "LASTREAD INTEGER)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS FeedPosition";
	}

	/**
	 * The method returns null for every version pair, so it supplies no upgrade SQL.
	 */
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		// Each column is looked up by name; one that is absent from the cursor (index -1) falls
		// back to the value in getDefaultValues.
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		pos = c.getColumnIndex("CODE");
		values[1] = pos < 0 ? defValues[1] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("NAME");
		values[2] = pos < 0 ? defValues[2] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("CATEGORY");
		values[3] = pos < 0 ? defValues[3] : StringConverter.GET.toString(getStringOrNull(c, pos));
		pos = c.getColumnIndex("COUNTER");
		values[4] = pos < 0 ? defValues[4] : IntegerConverter.GET.toString(getIntOrNull(c, pos));
		// LASTREAD is read as a long and converted by DateConverter, the same path CREATED takes
		// in the other date tables.
		pos = c.getColumnIndex("LASTREAD");
		values[5] = pos < 0 ? defValues[5] : DateConverter.GET.toString(getLongOrNull(c, pos));
		return values;
	}

	/**
	 * rowValues[0] binds to parameter 1, rowValues[4] to parameter 5, and so on. A null COUNTER
	 * entry binds NULL and breaks the NOT NULL rule on insert.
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
	 * Each default is the field value of a new FeedPosition, passed through toSql and then
	 * toString so it matches the strings getRowValues produces.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		FeedPosition defObj = new FeedPosition();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getCode()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getName()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defObj.getCategory()));
		values[4] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defObj.getCounter()));
		values[5] = DateConverter.GET.toString(DateConverter.GET.toSql(defObj.getLastread()));
		return values;
	}

	/**
	 * Uses fixed indexes 0 to 5, so a projection that leaves out or reorders columns puts values
	 * into the wrong fields.
	 */
	public FeedPosition newInstance(Cursor c) {
		FeedPosition instance = new FeedPosition();
		instance.setId(c.getLong(0));
		instance.setCode(c.getString(1));
		instance.setName(c.getString(2));
		instance.setCategory(c.getString(3));
		instance.setCounter(c.getInt(4));
		// getLongOrNull keeps a NULL LASTREAD apart from a stored zero before DateConverter sees
		// it.
		instance.setLastread(DateConverter.GET.fromSql(getLongOrNull(c, 5)));
		return instance;
	}

	/**
	 * COUNTER is boxed from the int getter, so it always has a value here, and the NOT NULL column
	 * is satisfied.
	 */
	public ContentValues getEditableValues(FeedPosition from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		map.put("CODE", from.getCode());
		map.put("NAME", from.getName());
		map.put("CATEGORY", from.getCategory());
		map.put("COUNTER", Integer.valueOf(from.getCounter()));
		map.put("LASTREAD", DateConverter.GET.toSql(from.getLastread()));
		return map;
	}

	/**
	 * A field is filtered only when it is != to the matching field of a new FeedPosition. Setting
	 * CODE alone gives one condition, CODE = that code. A field set back to its constructed value
	 * cannot be matched this way.
	 */
	public Query buildFilter(Query filter, FeedPosition withFields) {
		FeedPosition defObj = new FeedPosition();
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		if (withFields.getCode() != defObj.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(withFields.getCode()));
		}
		if (withFields.getName() != defObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(withFields.getName()));
		}
		if (withFields.getCategory() != defObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(withFields.getCategory()));
		}
		if (withFields.getCounter() != defObj.getCounter()) {
			filter = filter.eq(Columns.COUNTER, IntegerConverter.GET.toSql(withFields.getCounter()));
		}
		if (withFields.getLastread() != defObj.getLastread()) {
			filter = filter.eq(Columns.LASTREAD, DateConverter.GET.toSql(withFields.getLastread()));
		}
		return filter;
	}

}
