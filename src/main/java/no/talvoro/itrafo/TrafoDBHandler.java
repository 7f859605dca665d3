/*
 * Keeps trafos in one SQLite table in itrafo.db, keyed by id. It answers two queries on that
 * table: all markings in id order, and the trafos whose bounding box contains a position. Trafo
 * objects carry the rows in and out, and each query closes its own cursor.
 */
package no.talvoro.itrafo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The trafo table, filled from the downloaded config and searched by the scan loop.
 */
public class TrafoDBHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "itrafo.db";

	private static final String TABLE_TRAFOS = "trafos";

	public TrafoDBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_TRAFOS + " (id INTEGER PRIMARY KEY, merking TEXT, lat REAL, lng REAL, "
				+ "minlat REAL, minlng REAL, maxlat REAL, maxlng REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any change of schema version drops the table with all its rows, so the trafo data has to
		// be loaded again afterwards.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRAFOS);
		onCreate(db);
	}

	public void addTrafo(Trafo trafo) {
		ContentValues values = new ContentValues();
		values.put("id", trafo.getID());
		values.put("merking", trafo.getMerking());
		values.put("lat", trafo.getLat());
		values.put("lng", trafo.getLng());
		values.put("minlat", trafo.getMinLat());
		values.put("minlng", trafo.getMinLng());
		values.put("maxlat", trafo.getMaxLat());
		values.put("maxlng", trafo.getMaxLng());
		SQLiteDatabase db = getWritableDatabase();
		// replace deletes any row with the same id before inserting. Adding a trafo twice
		// therefore keeps only the last copy instead of failing on the primary key.
		db.replace(TABLE_TRAFOS, null, values);
	}

	public String[] getTrafoNames() {
		Cursor cursor = getReadableDatabase().query(TABLE_TRAFOS, new String[] { "merking" }, null, null, null, null, "id");
		// The array is sized from the row count and then filled in cursor order, so an empty table
		// gives a zero-length array.
		String[] names = new String[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++)
			names[i] = cursor.getString(0);
		cursor.close();
		return names;
	}

	/**
	 * The trafos whose box holds the given position.
	 */
	public List<Trafo> getProximityTrafos(double lat, double lng) {
		// Each coordinate is bound twice, once for each side of the box, and the bounds are
		// inclusive. Example: a box of lat 63.4245..63.4365 accepts 63.4310 on both latitude
		// tests, and a position exactly on an edge also matches.
		String[] args = { String.valueOf(lat), String.valueOf(lat), String.valueOf(lng), String.valueOf(lng) };
		Cursor cursor = getReadableDatabase().query(TABLE_TRAFOS, new String[] { "id", "merking", "lat", "lng" },
				"minlat <= ? AND maxlat >= ? AND minlng <= ? AND maxlng >= ?", args, null, null, null);
		List<Trafo> trafos = new ArrayList<Trafo>();
		while (cursor.moveToNext()) {
			Trafo trafo = new Trafo();
			trafo.setID(cursor.getInt(0));
			trafo.setMerking(cursor.getString(1));
			trafo.setLat(cursor.getDouble(2));
			trafo.setLng(cursor.getDouble(3));
			trafos.add(trafo);
		}
		cursor.close();
		return trafos;
	}

}
