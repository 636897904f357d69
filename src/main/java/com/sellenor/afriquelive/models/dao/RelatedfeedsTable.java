/*
 * Maps Relatedfeeds objects to a Relatedfeeds SQLite table whose only column is an autoincrement
 * _id, for the storm ORM. Row arrays have one entry, bound as parameter 1 and read from cursor
 * position 0. With a single column, buildFilter adds either one _id condition or none.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Relatedfeeds;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;

/**
 * The related articles table. Nothing in the app stores related articles in it yet, so it holds only its key.
 */
public class RelatedfeedsTable extends TableHelper<Relatedfeeds> {

	public enum Columns implements Column {
		_id;

		/**
		 * Relies on the enum name being the SQL column name, giving "_id ASC" here.
		 */
		public String asc() {
			return this + " ASC";
		}

		public String desc() {
			return this + " DESC";
		}
	};

	public RelatedfeedsTable() {
		super();
	}

	public String getTableName() {
		return "Relatedfeeds";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Relatedfeeds obj) {
		return obj.getId();
	}

	public void setId(Relatedfeeds obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	public String createSql() {
		// IF NOT EXISTS keeps a repeated create from failing, and AUTOINCREMENT keeps ids from
		// being reused after deletes.
		return "CREATE TABLE IF NOT EXISTS Relatedfeeds("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Relatedfeeds";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defValues = getDefaultValues();
		// When the cursor has no _id column, getColumnIndex returns -1 and the default id string
		// is used instead.
		int pos = c.getColumnIndex("_id");
		values[0] = pos < 0 ? defValues[0] : LongConverter.GET.toString(getLongOrNull(c, pos));
		return values;
	}

	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
		// A null entry binds NULL, which makes SQLite pick a fresh rowid for the INTEGER PRIMARY
		// KEY.
		if (rowValues[0] == null) {
			insHelper.bindNull(1);
		} else {
			insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));
		}
	}

	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Relatedfeeds defObj = new Relatedfeeds();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defObj.getId()));
		return values;
	}

	public Relatedfeeds newInstance(Cursor c) {
		Relatedfeeds instance = new Relatedfeeds();
		// The id is taken from cursor position 0, not by name, unlike getRowValues.
		instance.setId(c.getLong(0));
		return instance;
	}

	public ContentValues getEditableValues(Relatedfeeds from) {
		ContentValues map = new ContentValues();
		map.put("_id", Long.valueOf(from.getId()));
		return map;
	}

	public Query buildFilter(Query filter, Relatedfeeds withFields) {
		Relatedfeeds defObj = new Relatedfeeds();
		// Compares against a new Relatedfeeds, so only an id that differs from the constructed one
		// narrows the query.
		if (withFields.getId() != defObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(withFields.getId()));
		}
		return filter;
	}

}
