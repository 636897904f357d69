/*
 * Supplies the Storm ORM with the database name, schema version and table helpers, and holds one
 * process-wide database helper built from them. getDatabaseHelper creates that helper lazily as a
 * FeedDatabaseHelper that wraps a new instance of this factory.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.dao.BadgeTable;
import com.sellenor.afriquelive.models.dao.BannedmediaTable;
import com.sellenor.afriquelive.models.dao.ChannelsTable;
import com.sellenor.afriquelive.models.dao.CommentsTable;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.sellenor.afriquelive.models.dao.FeedImagesTable;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.models.dao.MediaBundleTable;
import com.sellenor.afriquelive.models.dao.RelatedfeedsTable;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class AfriqueliveDbFactory implements DatabaseFactory {
	private static DatabaseHelper mInstance = null;
	
	/**
	 * One helper per mapped table; every call to getTableHelpers returns this same array.
	 */
	private static final TableHelper[] TABLE_HELPERS = { 
		  new BadgeTable()
		, new FeedTable()
		, new FeedPositionTable()
		, new RelatedfeedsTable()
		, new StationTable()
		, new ChannelsTable()
		, new MediaBundleTable()
        , new CommentsTable()
		, new CountryFeedTable()
        , new FeedImagesTable()
		, new BannedmediaTable()
	};
	
	/**
	 * Double-checked locking, so the lock is taken only while no helper exists yet. The
	 * application context is used so the helper does not keep the caller's activity alive.
	 */
	public static DatabaseHelper getDatabaseHelper(Context ctx) {
		if( mInstance == null ) {
			synchronized( AfriqueliveDbFactory.class ) {
				if( mInstance == null ) {
					mInstance = new FeedDatabaseHelper( ctx.getApplicationContext() , new AfriqueliveDbFactory() );
				}
			}
		}
		return mInstance;
		
	}
	
	@Override
	public String getName() {
		return "afriqueliveDb";
	}

	@Override
	public int getVersion() {
		return 26;
	}

	@Override
	public TableHelper[] getTableHelpers() {
		return TABLE_HELPERS;
	}

	/**
	 * Private, so instances come only from getDatabaseHelper.
	 */
	private AfriqueliveDbFactory() {}

}
