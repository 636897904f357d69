/*
 * Stores, syncs and queries radio, TV and podcast stations in a SQLite table, building on the
 * generated StationDao. Server data arrives either as RADIOS/TVS arrays or as lists of string
 * maps. The update methods and addIfNew match rows by name and country, then insert new rows or
 * update old ones while keeping the listener's own fields. The cleanDead methods and
 * cleanUpFromServer delete local rows whose names the remote list lacks. Read methods run raw SQL
 * against the table helper's table name and build a Station from each cursor row, and StationToMap
 * turns those into maps with the same keys addIfNew reads.
 */
package com.sellenor.afriquelive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.TVS;
import com.sellenor.afriquelive.models.dao.StationDao;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.sellenor.afriquelive.services.UpdateService;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * When getByExample throws TooManyResultsException, most lookups here fall back to the first row
 * of listByExample; markAsFavorite(String) and setPositionFromName instead leave the row untouched
 * and return -1, and isFavorite returns false.
 */
public class MyStationDao extends StationDao {
	private static final String LOG_TAG = MyStationDao.class.getName();
	/**
	 * Kept so the raw-SQL queries can call getDbHelper(mContext) for a readable database.
	 */
	Context mContext = null;
	public MyStationDao(Context ctx) {
		super(ctx);
		mContext = ctx;
	}
	/**
	 * Deletes each TV row of the country whose name is absent from the remote map list; the
	 * comparison is by each map's "name" value.
	 */
	public void cleanDeadTVStations(String country, ArrayList<HashMap<String, String>> stations){
		Station s_new = new Station();
		s_new.setCountry(country);
		s_new.setMt("tv");
		List<Station> tvList = this.listByExample(s_new);
		if(tvList != null && !tvList.isEmpty()){
			for(Station st : tvList){
				// Rows with a null name are always kept, but a null or empty remote list makes
				// inStationList false for every named row, so all of the country's named TV rows
				// are deleted.
				if(st.getName() != null && !inStationList(st.getName(), stations)){
					this.delete(st.getId());
				}
			}
		}
	}
	/**
	 * A linear scan for an exact, case-sensitive match on each map's "name" key; it stops at the
	 * first hit.
	 */
	private boolean inStationList(String name, ArrayList<HashMap<String, String>> stations) {
		boolean found = false;
		// A null or empty name, or a null or empty list, counts as not found.
		if(name != null && !name.equals("") && stations != null && !stations.isEmpty()){
			for(HashMap<String, String> s : stations){
				String a_name = s.get("name");
				if(a_name != null && a_name.equals(name)){
					found = true;
					break;
				}
			}
		}
		return found;
	}
	/**
	 * Removes every row that matches both name and country, so duplicates go too; a null argument
	 * does nothing.
	 */
	public void deleteStation(String code, String name) {
		if(code == null || name == null) return;
		Station s_new = new Station();
		s_new.setName(name);
		s_new.setCountry(code);
		List<Station> local_list = this.listByExample(s_new);
		if(local_list != null && !local_list.isEmpty()){
			for(Station s : local_list){
				this.delete(s.getId());
			}
		}
	}

	/**
	 * Same as cleanDeadTVStations, but for the country's non-TV rows, with the same
	 * delete-everything outcome on an empty remote list.
	 */
	public void cleanDeadRadioStations(String country, ArrayList<HashMap<String, String>> stations){
		Station s_new = new Station();
		s_new.setCountry(country);
		List<Station> rdioList = this.listByExample(s_new);
		if(rdioList != null && !rdioList.isEmpty()){
			for(Station st : rdioList){
				String mt = st.getMt();
				// A row whose media type is null counts as a radio here and can be deleted.
				if(mt != null && mt.equals("tv")) continue;
				if(st.getName() != null && !inStationList(st.getName(), stations)){
					this.delete(st.getId());
				}
			}
		}
	}

	/**
	 * Returns the sum of the delete results for the removed rows, or 0 when nothing was compared.
	 */
	public long cleanUpFromServer(String country, RADIOS[] radios) {
		long ret = 0;
		if(radios == null || radios.length == 0) {
			return ret;
		}
		// Compares every local row of the country but its TV rows against the remote radio
		// names; anything not named remotely is deleted. An empty or null `radios` deletes
		// nothing.
		List<Station> local_list = getAllStationByCountry(country);
		if(local_list != null && !local_list.isEmpty()){
			List<Station> rem_list = Station.fromRadios(radios);
			for(Station local_station: local_list){
				if(local_station.getMt() != null && local_station.getMt().equals("tv")) continue;
				boolean found = false;
				// The scan has no break, so found only records whether any remote name equals the
				// local one.
				for(Station rem_station: rem_list){
					if(local_station != null &&
							local_station.getName().equals(rem_station.getName())){
						found = true;
					}
				}
				if(!found){
					ret += this.delete(local_station.getId());
				}
			}
		}
		return ret;
	}
	/**
	 * Upserts each remote radio under the given country and returns how many insert or update
	 * calls gave a positive result, or -1 for a null array; an empty array gives 0.
	 */
	public long updateFromServer(String country,
			RADIOS[] radios) {
		long ret = -1; int count = 0;
		if(radios == null) return -1;
		for(RADIOS radio : radios) {
			Station s = Station.fromRadio(radio);
			Station s_db=null, s_new = new Station();
			s_new.setName(radio.getName());
			s_new.setCountry(country);
			try{
				// Rows are matched by name and country only; with duplicates, only the first
				// listed row is updated.
				s_db = getByExample(s_new);
			}catch(TooManyResultsException e){
				s_db = listByExample(s_new).get(0);
			}
			// The country argument overrides whatever country Station.fromRadio produced.
			s.setCountry(country);
			if(s_db != null) {
				s.setId(s_db.getId());
				// the server knows nothing of the listener's favourite, order and last listening
				s.setPosition(s_db.getPosition());
				s.setFavorite(s_db.isFavorite());
				s.setFavPosition(s_db.getFavPosition());
				s.setListenlast(s_db.getListenlast());
				ret = this.update(s);
			}else{
				ret = this.insert(s);
			}
			// A zero or negative result from insert or update is not counted.
			if(ret > 0){
				count++;
			}
		}
		return count;
	}
	/**
	 * Same upsert as the RADIOS version, with stations built by Station.fromTV.
	 */
	public long updateTVsFromServer(String country,
			TVS[] tvs) {
		long ret = -1; int count = 0;
		if(tvs == null) return -1;
		for(TVS tv : tvs) {
			Station s = Station.fromTV(tv);
			Station s_db=null, s_new = new Station();
			s_new.setName(tv.getName());
			s_new.setCountry(country);
			try{
				s_db = getByExample(s_new);
			}catch(TooManyResultsException e){
				s_db = listByExample(s_new).get(0);
			}
			s.setCountry(country);
			if(s_db != null) {
				s.setId(s_db.getId());
				// the server knows nothing of the listener's favourite, order and last listening
				s.setPosition(s_db.getPosition());
				s.setFavorite(s_db.isFavorite());
				s.setFavPosition(s_db.getFavPosition());
				s.setListenlast(s_db.getListenlast());
				ret = this.update(s);
			}else{
				ret = this.insert(s);
			}
			if(ret > 0){
				count++;
			}
		}
		return count;
	}
	/**
	 * Finds a station by country code and stream URL; it returns null for a null or empty code or
	 * URL, and the first listed row when several match.
	 */
	Station getStationByURL(String code, String url){
		Station station = null;
		if(url != null && !url.equals("") &&
				code != null && !code.equals("")){
			Station findStation = new Station();
			findStation.setCountry(code);
			findStation.setUrl(url);
			try{
				station = getByExample(findStation);
			}catch(TooManyResultsException e){
				station = listByExample(findStation).get(0);
			}
		}
		return station;
	}
	/**
	 * Name search over all countries, at most 90 rows ordered by position.
	 */
	public List<Station> findStation(String search) {
		final int limit = 90, offset = 0;
		// The term is wrapped in wildcards, so "FM" becomes "%FM%" and matches any name containing
		// it; SQLite's LIKE ignores ASCII case.
		String[] paramList = new String[]{"%"+search+"%"};
		String s = StationTable.Columns.HITS + " DESC ";
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.NAME + " LIKE ? " +
                " ORDER BY " + StationTable.Columns.POSITION + " ASC" +
                (offset > 0 ? " LIMIT " + offset + ", " + limit : " LIMIT " + limit);
		List<Station> list = new LinkedList<Station>();
		SQLiteDatabase db;
		Cursor cursor;
		try{
			db = getDbHelper(mContext).getReadableDatabase();
			cursor = db.rawQuery(query, paramList);
		}catch(IllegalStateException e){
			return list;
		}
		if (cursor.moveToFirst()) {
			do {
				Station s1 = th.newInstance(cursor);
				list.add(s1);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	/**
	 * Stores the first `count` maps here and hands the rest to the update service, returning the
	 * stored maps, or null for a null or empty input.
	 */
	public List<HashMap<String, String>> updateFromServer(final String country,
			ArrayList<HashMap<String, String>> stations, final int count) {
		List<HashMap<String, String>> list = null;
		long ret = -1;
		boolean splited = false;
		AtomicInteger index = new AtomicInteger(0);
		List<String> remoteList = new ArrayList<String>();
		if(stations == null || stations.isEmpty()) return null;
		// only the first `count` stations are stored here, the rest goes to the update service
		List<HashMap<String, String>> sub_stations =
				Collections.synchronizedList(stations);
		// With 250 maps and count 100, maps 0 to 99 are written here and maps 100 to 249 go to the
		// service.
		if(stations.size() > count){
			sub_stations = new LinkedList<HashMap<String, String>>();
			// The copy holds the caller's own map objects, so the "position" values written below
			// are visible in the caller's list too.
			sub_stations.addAll(Collections.synchronizedList(new ArrayList<HashMap<String, String>>(stations.subList(0, count))));
			splited = true;
		}
		String name;
		synchronized(sub_stations){
			for(HashMap<String, String> entry : sub_stations){
				name = entry.get("name");
				remoteList.add(name);
				// Positions are counted from 0 in list order; the same counter is passed on, so
				// after 100 stored maps it stands at 100.
				entry.put("position", ""+index.getAndIncrement());
				// addIfNew returns -1 when the entry is invalid or unchanged.
				if(this.addIfNew(entry) > -1){
					ret++;
				}
			}
		}
		if(splited){
			try{
				List<HashMap<String, String>> rest_stations = new ArrayList<HashMap<String, String>>(stations.subList(count, stations.size()));
				// When no service instance exists, the rest of the maps are not stored at all.
				if(UpdateService.getInstance() != null){
					UpdateService.getInstance().updateCountryStation(country,rest_stations,
							rest_stations.size(), index);
				}
			}catch(IllegalArgumentException e){
			}
		}
		// When no split happened this is a synchronized view of the caller's list itself.
		list = sub_stations;
		return list;
	}
	/**
	 * Inserts or updates one map-shaped station keyed by name and country; it returns -1 when name
	 * or URL is missing or the row is unchanged, otherwise the insert or update result.
	 */
	public long addIfNew(HashMap<String, String> entry){
		long ret = -1;
		if(entry != null && !entry.isEmpty())
		{
			String name 		= entry.get("name");
			String shoutcast 	= entry.get("shoucastID");
			String url 			= entry.get("url");
			String genre 		= entry.get("genre");
			String country 		= entry.get("country");
			String description 	= entry.get("description");
			String br 			= entry.get("br");
			String mt 			= entry.get("mt");
			String image 		= entry.get("image");
			String hits 		= entry.get("hits");
			String position 	= entry.get("position");
			// Holds the same value as country; it is used for the lookup.
			String code 		= entry.get("country");
			if(image == null) image = "";
			// An absent or empty position defaults to "0", but only for the comparison and for new
			// rows.
			if(position == null || position.equals("")){
				position = "0";
			}
			if(name != null && !name.equals("") &&
					url != null && !url.equals("")){
				Station s_db = null, s_new = new Station();
				s_new.setName(name);
				s_new.setCountry(code);
				try{
					s_db = getByExample(s_new);
				}catch(TooManyResultsException e){
					s_db = listByExample(s_new).get(0);
				}
				if(s_db != null){
					// The row counts as unchanged only when URL, position and image all match; an
					// entry without a position compared with a row at position 5 gives "0" against
					// "5", so it still updates, yet keeps position 5.
					if(url.equals(s_db.getUrl()) && position.equals(""+s_db.getPosition()) &&
							image.equals(s_db.getImage())){
						ret = -1;
					}else{
						// The update branch never writes bitrate or media type.
						s_db.setUrl(url);
						s_db.setDescription(description);
						s_db.setImage(image);
						s_db.setGenre(genre);
						s_db.setHits(hits);
						s_db.setShoutcast(shoutcast);
						// A position the entry carries is stored; one it lacks leaves the row's own.
						if(position.equals(entry.get("position"))) s_db.setPosition(Integer.parseInt(position));
						try{
							// Any exception from update is swallowed, leaving ret at -1.
							ret = this.update(s_db);
						}catch(Exception e){
						}
					}
				}else{
					s_new.setUrl(url);
					s_new.setDescription(description);
					s_new.setImage(image);
					s_new.setGenre(genre);
					s_new.setBr(br);
					s_new.setHits(hits);
					s_new.setMt(mt);
					s_new.setCountry(country);
					s_new.setShoutcast(shoutcast);
					// A non-numeric position makes Integer.parseInt throw NumberFormatException
					// out of this method.
					s_new.setPosition(Integer.parseInt(position));
					// The creation date is set only on insert; updates keep the stored one.
					s_new.setCreated(new Date());
					ret = this.insert(s_new);
				}
			}
		}
		return ret;
	}

	/**
	 * Stamps the current time as last listened on the station found by URL alone; the name only
	 * has to be non-empty.
	 */
	public long setListenLast(String name, String url) {
		long ret = -1;
		if(name != null && !name.equals("") &&
				url != null && !url.equals("")){
			Station s_new = new Station();
			s_new.setUrl(url);
			Station s_db;
			try{
				s_db = getByExample(s_new);
			}catch(TooManyResultsException e){
				s_db = listByExample(s_new).get(0);
			}
			if(s_db != null){
				s_db.setListenlast(new Date());
				ret = this.update(s_db);
			}
		}
		return ret;
	}

    /**
     * Clears the last-listened time of the station found by URL, which drops it from
     * getLastListen.
     */
    public long unsetListenLast(String name, String url) {
        long ret = -1;
        if(name != null && !name.equals("") &&
                url != null && !url.equals("")){
            Station s_new = new Station();
            s_new.setUrl(url);
            Station s_db;
            try{
                s_db = getByExample(s_new);
            }catch(TooManyResultsException e){
                s_db = listByExample(s_new).get(0);
            }
            if(s_db != null){
                s_db.setListenlast(null);
                ret = this.update(s_db);
            }
        }
        return ret;
    }
	/**
	 * Returns the 20 most recently listened stations, newest first; rows with no time are
	 * excluded.
	 */
	public LinkedList<Station> getLastListen() {
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.LISTENLAST + " NOT NULL " +
                " ORDER BY " + StationTable.Columns.LISTENLAST + " DESC LIMIT 20";
		LinkedList<Station> list = new LinkedList<Station>();
		SQLiteDatabase db = getDbHelper(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				Station s = th.newInstance(cursor);
				list.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * Uses the given station itself as the query example, so only the row matching its set fields
	 * is updated.
	 */
	public long markAsFavorite(Station station, boolean is_fav) {
		long ret = -1;
		if(station != null && !station.equals("")){
			Station s_db;
			try{
				s_db = getByExample(station);
			}catch(TooManyResultsException e){
				s_db = listByExample(station).get(0);
			}
			if(s_db != null){
				s_db.setFavorite(is_fav);
				ret = this.update(s_db);
			}
		}
		return ret;
	}
	/**
	 * Looks up by name in every country; if several rows share the name, nothing changes and -1 is
	 * returned.
	 */
	public long markAsFavorite(String name, boolean is_fav) {
		long ret = -1;
		if(name != null && !name.equals("")){
			Station s_new = new Station();
			s_new.setName(name);
			Station s_db = null;
			try{
				s_db = getByExample(s_new);
			}catch(TooManyResultsException e){
			}
			if(s_db != null){
				s_db.setFavorite(is_fav);
				ret = this.update(s_db);
			}
		}
		return ret;
	}
	/**
	 * Sets the position of the row matching name and country; a non-unique match leaves it
	 * unchanged and returns -1.
	 */
	public long setPositionFromName(String name, String code, int pos) {
		long ret = -1;
		if(name != null && !name.equals("")) {
			Station s_new = new Station();
			s_new.setName(name);
			s_new.setCountry(code);
			Station s_db = null;
			try {
				s_db = getByExample(s_new);
			} catch (TooManyResultsException e) {
			}
			if (s_db != null) {
				s_db.setPosition(pos);
				ret = this.update(s_db);
			}
		}
		return ret;
	}
	public List<Station> getStationsByCode(String country, int offset) {
		List<Station> list = getStationByCountry(country, offset);
		return list;
	}
	/**
	 * Favourite non-TV stations ordered by position, as maps; SQL's != is never true against NULL,
	 * so rows with a null media type are left out, and no favourites gives null.
	 */
	public List<HashMap<String, String>> getFavorites() {
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.FAVORITE + " = 1 " +
                " AND " + StationTable.Columns.MT + " != 'tv' " +
                " ORDER BY " + StationTable.Columns.POSITION + " ASC";
		LinkedList<Station> list = new LinkedList<Station>();
		SQLiteDatabase db = getDbHelper(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				Station s = th.newInstance(cursor);
				list.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return StationToMap(list);
	}
	/**
	 * Returns false when no row or several rows carry the name, and on any other exception.
	 */
	public boolean isFavorite(String name) {
		Station s_new = new Station();
		s_new.setName(name);
		try{
			Station s_db = getByExample(s_new);
			return s_db.isFavorite();
		}catch(TooManyResultsException e){
			listByExample(s_new);
		}catch(Exception e){
		}
		return false;
	}
	/**
	 * With offset > 0 the clause reads "LIMIT offset, limit", which SQLite takes as skip then
	 * take: offset 90, limit 90 returns rows 91 to 180.
	 */
	public List<Station> getCountryFavorites(String country, int limit, int offset) {
		String[] paramList = new String[]{country};
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.FAVORITE + " = 1 " +
                " ORDER BY " + StationTable.Columns.POSITION + " ASC" +
                (offset > 0 ? " LIMIT " + offset + ", " + limit : " LIMIT " + limit);
		LinkedList<Station> list = new LinkedList<Station>();
		SQLiteDatabase db = getDbHelper(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				Station s = th.newInstance(cursor);
				list.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	/**
	 * The country's stations ordered by hits, highest first, 90 per page.
	 */
	public List<Station> getMostListen(String code, int offset) {
		final int limit = 90;
		String[] paramList = new String[]{code};
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.COUNTRY + " = ? " +
                " ORDER BY " + StationTable.Columns.HITS + " DESC" +
                (offset > 0 ? " LIMIT " + offset + ", " + limit : " LIMIT " + limit);
		LinkedList<Station> list = new LinkedList<Station>();
		SQLiteDatabase db;
        Cursor cursor;
		try {
			db = getDbHelper(mContext)
					.getReadableDatabase();
			cursor = db.rawQuery(query, paramList);
            // A null cursor or a failure to open or query gives an empty list.
            if(cursor == null) return list;
		}catch(IllegalStateException | IllegalArgumentException e) {
			return list;
		}
        // An error while reading rows is swallowed, so a partial list may be returned.
        try {
            if (cursor.moveToFirst()) {
                do {
                    Station s = th.newInstance(cursor);
                    list.add(s);
                } while (cursor.moveToNext());
            }
        }catch(Exception e){}
		cursor.close();
		return list;
	}
	/**
	 * TV stations of the country as maps, paged by offset; no rows gives null.
	 */
	public List<HashMap<String, String>> getTVByCountry(String country, int offset) {
		List<Station> list = getTVStationByCountry(country, offset);
		return StationToMap(list);
	}
	/**
	 * First page of 90 TV stations.
	 */
	public List<HashMap<String, String>> getTVByCountry(String country) {
		List<Station> list = getTVStationByCountry(country, 0);
		return StationToMap(list);
	}
	
	/**
	 * Non-TV, non-podcast stations of a country as maps, paged by offset.
	 */
	public List<HashMap<String, String>> getByCountry(String country, int offset) {
		List<Station> list = getStationByCountry(country, offset);
		return StationToMap(list);
	}
	/**
	 * First page only, so at most 90 rows.
	 */
	public List<HashMap<String, String>> getByCountry(String country) {
		List<Station> list = getStationByCountry(country, 0);
		return StationToMap(list);
	}
	/**
	 * Unpaged; it excludes TV rows but keeps podcasts, and SQL's != drops rows whose media type is
	 * null.
	 */
	public List<Station> getStationByCountry(String country) {
		String[] paramList = new String[]{country};
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.COUNTRY + " = ? " +
                " AND " + StationTable.Columns.MT + " != 'tv' " +
                " ORDER BY " + StationTable.Columns.POSITION + " ASC";
		LinkedList<Station> list = new LinkedList<Station>();
		SQLiteDatabase db = getDbHelper(mContext).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, paramList);
		if (cursor.moveToFirst()) {
			do {
				Station s = th.newInstance(cursor);
				list.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	/**
	 * TV rows of the country by position, 90 per page; a database error gives an empty list.
	 */
	public List<Station> getTVStationByCountry(String country, int offset) {
		final int limit = 90;
		String[] paramList = new String[]{country};
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.COUNTRY + " = ? " +
                " AND " + StationTable.Columns.MT + " = 'tv' " +
                " ORDER BY " + StationTable.Columns.POSITION + " ASC" +
                (offset > 0 ? " LIMIT " + offset + ", " + limit : " LIMIT " + limit);
		List<Station> list = Collections.synchronizedList(new LinkedList<Station>());
		SQLiteDatabase db;
		Cursor cursor;
		try {
			db = getDbHelper(mContext)
					.getReadableDatabase();
			cursor = db.rawQuery(query, paramList);
		}catch(IllegalStateException | IllegalArgumentException e) {
			return list;
		}
		if (cursor.moveToFirst()) {
			do {
				Station s = th.newInstance(cursor);
				// The query already selects 'tv', so this check only drops a row whose media type
				// reads back otherwise.
				if(s.getMt() != null && s.getMt().equals("tv"))
					list.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	/**
	 * Every row of the country of any media type, unpaged; cleanUpFromServer compares against
	 * this.
	 */
	public List<Station> getAllStationByCountry(String country) {
		String[] paramList = new String[]{country};
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.COUNTRY + " = ? " +
                " ORDER BY " + StationTable.Columns.POSITION + " ASC";
		List<Station> list = Collections.synchronizedList(new LinkedList<Station>());
		SQLiteDatabase db;
		Cursor cursor;
		try {
			db = getDbHelper(mContext)
					.getReadableDatabase();
			cursor = db.rawQuery(query, paramList);
		}catch(IllegalStateException | IllegalArgumentException e) {
			return list;
		}
		if (cursor.moveToFirst()) {
			do {
				Station s = th.newInstance(cursor);
				list.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	/**
	 * Pages the country's rows by position and then drops TV and podcast rows in Java.
	 */
	public List<Station> getStationByCountry(String country, int offset) {
		final int limit = 90;
		String[] paramList = new String[]{country};
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + StationTable.Columns.COUNTRY + " = ? " +
                " ORDER BY " + StationTable.Columns.POSITION + " ASC" +
                (offset > 0 ? " LIMIT " + offset + ", " + limit : " LIMIT " + limit);
		List<Station> list = Collections.synchronizedList(new LinkedList<Station>());
		SQLiteDatabase db;
		Cursor cursor;
		try {
			db = getDbHelper(mContext)
					.getReadableDatabase();
			cursor = db.rawQuery(query, paramList);
		}catch(IllegalStateException | IllegalArgumentException e) {
			return list;
		}
		if (cursor.moveToFirst()) {
			do {
				Station s = th.newInstance(cursor);
                // The limit applies before this filter, so a page of 90 rows with 10 TV rows
                // returns 80 stations.
                if(s.getMt() != null && (s.getMt().equals("tv") || s.getMt().equals("podcast")))
                    continue;
				list.add(s);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	/**
	 * Names of the country's non-TV stations in position order; it returns an empty list when
	 * there are none.
	 */
	public List<String> getStationNames(String code) {
		List<Station> list = getStationByCountry(code);
		ArrayList<String> nameList = null;
		if(list != null){
			nameList = new ArrayList<String>();
			for(Station s : list){
				nameList.add(s.getName());
			}
		}
		return nameList;
	}
	
	/**
	 * Converts stations to maps using the keys addIfNew reads, plus "favorite" and "favPosition",
	 * which addIfNew ignores; numbers and flags become strings such as "3" and "true".
	 */
	public List<HashMap<String, String>> StationToMap(List<Station> stations) {
		List<HashMap<String, String>> mapList = Collections.synchronizedList(new LinkedList<HashMap<String, String>>());
		if(stations != null && !stations.isEmpty()){
			for(Station s : stations){
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("hits", s.getHits());
				entry.put("shoucastID", s.getShoutcast());
				entry.put("url", s.getUrl());
				entry.put("genre", s.getGenre());
				entry.put("country", s.getCountry());
				entry.put("description", s.getDescription());
				entry.put("br", s.getBr());
				entry.put("mt", s.getMt());
				entry.put("name", s.getName());
				entry.put("image", s.getImage());
				entry.put("position", ""+s.getPosition());
				entry.put("favorite", ""+s.isFavorite());
				entry.put("favPosition", ""+s.getFavPosition());
				mapList.add(entry);
			}
		}else{
			// A null or empty input yields null rather than an empty list, so callers must check
			// for null.
			mapList = null;
		}
		return mapList;
	}
}
