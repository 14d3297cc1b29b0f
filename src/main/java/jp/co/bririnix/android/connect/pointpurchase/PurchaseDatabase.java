/*
 * Keeps one row per order in a single SQLite table, keyed by order ID, holding the product ID and
 * the PurchaseState ordinal. A product's owned quantity is the number of its rows in the PURCHASED
 * state. updatePurchase overwrites one order's row and returns the new count for that product.
 * queryAllPurchasedItems returns the same counts for every product as a cursor. The helper opens
 * the file on the first get…Database call, and close releases it.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 購入した商品の DB (SQLite)。Play から届いた注文ごとに状態を持ち、
 * 商品ごとの購入済み数 (_id = 商品ID, quantity) を返す。
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";
	/**
	 * Raising this number runs onUpgrade, which is empty, so the existing table is kept as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	/** 注文: _id = orderId, productId, state (Consts.PurchaseState の ordinal) */
	private static final String ORDERS_TABLE = "orders";

	private final SQLiteOpenHelper mHelper;

	public PurchaseDatabase(Context context) {
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + ORDERS_TABLE
						+ " (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** 商品ごとの購入済み数。列 _id (商品ID), quantity */
	public Cursor queryAllPurchasedItems() {
		// Example: orders A and B in the PURCHASED state and order C in another state, all for
		// product p, give one row (p, 2). Aliasing productId to _id gives the cursor the column
		// name that Android cursor adapters require. The caller owns the cursor and must close it.
		return mHelper.getReadableDatabase().rawQuery(
				"SELECT productId AS _id, COUNT(*) AS quantity FROM " + ORDERS_TABLE
						+ " WHERE state = ? GROUP BY productId",
				new String[] { String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
	}

	/** 注文の状態を書き、その商品の購入済み数を返す */
	int updatePurchase(String orderId, String productId, Consts.PurchaseState state) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		// The state is stored as an ordinal, so reordering the PurchaseState constants would
		// change what rows already on disk mean.
		values.put("state", state.ordinal());
		// replace is INSERT OR REPLACE on the _id primary key, so a repeated notice for the same
		// order updates that order's state rather than adding a row. An order that moves out of
		// PURCHASED therefore lowers the count by one.
		db.replace(ORDERS_TABLE, null, values);
		// The count runs after the write on the same connection, so it already includes this
		// order.
		return (int) DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM " + ORDERS_TABLE + " WHERE productId = ? AND state = ?",
				new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
	}

	public void close() {
		mHelper.close();
	}
}
