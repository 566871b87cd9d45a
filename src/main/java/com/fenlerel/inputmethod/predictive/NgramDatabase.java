/*
 * Stores n-gram counts for prediction and answers prefix and filter queries ordered by count.
 * Queries are built as SQL strings with quotes doubled. getInstance and release share one
 * context-opened instance under a reference count. saveNgrams adds new counts onto stored ones
 * inside one transaction. mergeDatabases copies the higher counts from another store. Every read
 * returns empty results or 0 when the store is not open or a query fails.
 */
package com.fenlerel.inputmethod.predictive;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * SQLite store of user n-gram counts in tables _1_gram to _3_gram. Each row holds the context
 * words, the word and its count. The context constructor opens it writable and shares it through
 * getInstance and release.
 */
public class NgramDatabase extends AbstractDatabase implements NgramModel {

	/**
	 * Shared instance handed out by getInstance and cleared by release.
	 */
	static NgramDatabase instance = null;

	/**
	 * Number of getInstance calls not yet matched by release.
	 */
	static int refCount = 0;

	private NgramDatabase(Context context) {
		super(context);
	}

	/**
	 * Instances built from a file are outside the shared reference count and are not closed by
	 * release.
	 */
	public NgramDatabase(File path, boolean isZipFirst) {
		super(path, isZipFirst);
	}

	/**
	 * Every call adds a reference that must be paired with release(). The shared instance is built
	 * only on first use, with the writable context-based constructor.
	 */
	public static NgramDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new NgramDatabase(context);
			// A fresh instance starts counting from zero.
			refCount = 0;
		}
		refCount++;
		return instance;
	}

	/*
	 * Private methods
	 */
	// Doubles single quotes so that words can be embedded in SQL string literals
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private ArrayList<String[]> readRows(Cursor cursor, ArrayList<String[]> ans) {
		// Read all the rows
		if (cursor != null) {
			// Row order follows buildColumnList, oldest context word first and count last, e.g.
			// [word_2, word_1, word, count].
			int cnt = cursor.getColumnCount();
			// An empty result leaves ans unchanged.
			if (cursor.moveToFirst()) {
				do {
					String[] row = new String[cnt];

					for (int i = 1; i <= cnt; i++) {
						// Every column, the count included, is read as a string.
						row[i - 1] = cursor.getString(i - 1);
					}

					ans.add(row);
				} while (cursor.moveToNext());
			}
		}
		return ans;
	}

	/**
	 * The last ngram element is a prefix of the predicted word, and the earlier elements must
	 * match exactly. The table is picked by array length, so length must be 1 to 3. exact only
	 * affects the bad-input check.
	 */
	private ArrayList<String[]> queryNgrams(String[] ngram, int numPredicts, boolean exact) {
		// Each result element holds the n-gram words followed by its count
		ArrayList<String[]> ans = new ArrayList<String[]>();

		// Corrupted db
		if (!isOpen) return ans;

		// Bad input
		if (!exact && (ngram.length == 0 || (ngram.length == 1 && (ngram[0] == null || ngram[0].isEmpty()))))
			return ans;

		// Try to execute the query and read all data from it. Return an empty array if failed
		try {
			StringBuffer query = new StringBuffer();
			// For ["the", "qu"] and limit 5 this builds: SELECT word_1, word, count from _2_gram
			// WHERE word_1 = 'the' AND word LIKE 'qu%' ORDER BY count DESC LIMIT 5;
			query.append("SELECT ").append(buildColumnList(ngram.length)).append(" from _" + ngram.length + "_gram ")
					.append(buildPrefixWhere(ngram)).append(" ORDER BY count DESC ");
			// A negative numPredicts leaves the result unbounded.
			if (numPredicts >= 0) query.append(" LIMIT " + numPredicts);
			query.append(";");
			// A length above 3 names a table that createTables never makes. The failure is caught
			// below, and the result is an empty list.
			Cursor cursor = database.rawQuery(query.toString(), null);
			ans = readRows(cursor, ans);
			cursor.close();
		} catch (Exception ex) {
			Log.e("ADBconnector", "getNgramLikeTable: Can't get data: " + ex);
		}

		return ans;
	}

	/**
	 * The last ngram element is not matched here; its slot is the word constrained by the filter
	 * prefix.
	 */
	private StringBuffer buildFilterWhere(String[] ngram, String filter) {
		// For ["I", "love", "x"] and filter "yo" this gives WHERE word_2 = 'I' AND word_1 = 'love'
		// AND word LIKE 'yo%'.
		StringBuffer query = new StringBuffer();
		query.append(" WHERE");
		for (int i = 0; i < ngram.length; i++) {
			if (i < ngram.length - 1) {
				// " AND " goes in only after a condition already exists, so the clause never
				// starts with AND.
				if (query.length() > " WHERE".length()) {
					query.append(" AND ");
				}
				// ngram[i] maps to word_(n-1-i); for n = 3, ngram[0] is word_2 and ngram[1] is
				// word_1.
				query.append(" word_" + (ngram.length - i - 1) + " = '").append(escapeSql(ngram[i]) + "' ");
			}
		}

		if (filter != null && filter.length() > 0) {
			if (query.length() > " WHERE".length()) {
				query.append(" AND ");
			}
			query.append(" word LIKE '" + escapeSql(filter) + "%'");
		}

		// With nothing to match, every row qualifies.
		if (query.length() == " WHERE".length()) {
			// A one-element ngram with no filter ends up here and queries the whole table.
			query.setLength(0);
		}
		return query;
	}

	/**
	 * gramSize 3 gives "word_2, word_1, word, count", and gramSize 1 gives "word, count".
	 */
	private StringBuffer buildColumnList(int gramSize) {
		StringBuffer columns = new StringBuffer();

		// Counts down so the oldest context column comes first, matching the element order that
		// the where builders and readRows use.
		for (int i = gramSize - 1; i >= 0; --i) {
			if (i != 0) {
				columns.append("word_" + i + ", ");
			} else {
				columns.append("word, count");
			}
		}

		return columns;
	}

	/**
	 * Every element, the last included, must match exactly; used for count lookups.
	 */
	private StringBuffer buildExactWhere(String[] ngram) {
		StringBuffer query = new StringBuffer();
		query.append(" WHERE");
		for (int i = 0; i < ngram.length; i++) {
			if (i < ngram.length - 1) {
				// For ["a", "b"] this gives " WHERE word_1 = 'a' AND word = 'b'". Each AND comes
				// after a condition, so the last word closes the clause.
				query.append(" word_" + (ngram.length - i - 1) + " = '").append(escapeSql(ngram[i]) + "' AND");
			} else {
				query.append(" word = '" + escapeSql(ngram[ngram.length - 1]) + "'");
			}
		}

		return query;
	}

	/**
	 * Same as buildExactWhere, except the last word is matched with LIKE as a prefix.
	 */
	private StringBuffer buildPrefixWhere(String[] ngram) {
		StringBuffer query = new StringBuffer();
		query.append(" WHERE");
		for (int i = 0; i < ngram.length; i++) {
			if (i < ngram.length - 1) {
				query.append(" word_" + (ngram.length - i - 1) + " = '").append(escapeSql(ngram[i]) + "' AND");
			} else {
				query.append(" word LIKE '" + escapeSql(ngram[ngram.length - 1]) + "%'");
			}
		}

		return query;
	}

	/*
	 * Public or Override methods
	 */
	public static void release() {
		// The shared instance is closed and cleared only when the last holder releases it.
		refCount--;
		// Every release must match an earlier getInstance, because the close happens only at
		// exactly zero.
		if (refCount == 0) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Keys are space-separated n-grams and values are counts added to the stored ones. Only
	 * lengths 1 to 3 are stored, and 2- and 3-grams with adjacent words equal ignoring case are
	 * skipped.
	 */
	public void saveNgrams(Map<String, Integer> nGramsCount) {
		if (!isOpen) return;

		int inserted = 0;
		String sql;
		String[] ngram = null;
		String lastNgram = "";
		try {
			// The whole map is written in one transaction, so it is committed at once or not at
			// all.
			database.beginTransaction();
			for (Map.Entry<String, Integer> item : nGramsCount.entrySet()) {
				lastNgram = item.getKey();
				int ngramCount = item.getValue();

				// Blank keys are skipped.
				if (lastNgram.trim().length() < 1) continue;

				sql = null;
				// The stored count is added before replacing, so the row keeps a running total;
				// stored 4 plus new 3 writes 7.
				ngram = lastNgram.split(" ");

				// Renormalize count for the ngram
				ngramCount += getNgramCount(ngram);

				// Build insert statement
				switch (ngram.length) {
					case 1:
						sql = "insert or replace into _1_gram (word,count) values ('" + escapeSql(ngram[0]) + "',"
								+ ngramCount + ");";
						break;
					case 2:
						// "the The" counts as a repeated word and is not stored.
						if (!ngram[0].equalsIgnoreCase(ngram[1])) {
							sql = "insert or replace into _2_gram (word_1,word,count) values ('" + escapeSql(ngram[0])
									+ "','" + escapeSql(ngram[1]) + "'," + ngramCount + ");";
						}
						break;
					case 3:
						if (!ngram[0].equalsIgnoreCase(ngram[1]) && !ngram[1].equalsIgnoreCase(ngram[2])) {
							sql = "insert or replace into _3_gram (word_2,word_1,word,count) values ('"
									+ escapeSql(ngram[0]) + "','" + escapeSql(ngram[1]) + "','" + escapeSql(ngram[2])
									+ "'," + ngramCount + ");";
						}
						break;
				}

				// Try it!
				if (sql != null) {
					database.execSQL(sql);
					inserted++;
				}
			}
			// Reached only if every statement succeeded. Otherwise endTransaction rolls back the
			// whole batch.
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			// Logs the key being processed when the failure happened, which helps find the entry
			// that broke the batch.
			Log.e("ADBconnector", "on writing ngram: " + lastNgram + " " + Arrays.toString(ngram), ex);
		} finally {
			// Commits if setTransactionSuccessful was reached, and rolls back otherwise.
			database.endTransaction();
		}
	}

	/**
	 * Merge two databases. If conflicting occurs (same word pairs) select the greater count.
	 * 
	 * @param anotherDb
	 *            the database whose n-grams are merged into this one
	 * @param depth
	 *            Tells us how much n-grams to merge
	 * @return true if the merge succeeded
	 */
	public boolean mergeDatabases(NgramDatabase anotherDb, int depth) {
		// For orders 1 to depth, copies rows from anotherDb whose count beats the local one, all
		// in one transaction. Any failure rolls everything back and returns false. Tables exist
		// only up to order 3.
		if (!isOpen) return false;
		boolean ans = true;
		Cursor cursor = null;

		try {
			database.beginTransaction();
			// Each order reads its own table, so a depth of 4 or more reaches a missing table and
			// fails the whole merge.
			for (int order = 1; order <= depth; order++) {
				// Traverse another db n-gram data
				StringBuffer query = new StringBuffer();
				query.append("SELECT ").append(buildColumnList(order)).append(" from _" + order + "_gram ").append(";");
				String[] ngram;
				// Reads the other store's database handle directly, so anotherDb must be open.
				cursor = anotherDb.database.rawQuery(query.toString(), null);
				int processed = 0, inserted = 0;
				if (cursor != null) {
					String sql = null;
					int columns[] = new int[order];

					// Oldest context word first, as getNgramCount and the inserts below expect.
					columns[order - 1] = cursor.getColumnIndexOrThrow("word");
					for (int i = 1; i < order; ++i) {
						columns[order - 1 - i] = cursor.getColumnIndexOrThrow("word_" + i);
					}
					int columnCountPos = cursor.getColumnIndex("count");

					while (cursor.moveToNext()) {
						ngram = new String[order];
						for (int i = order - 1; i >= 0; --i) {
							ngram[i] = cursor.getString(columns[i]);
						}
						// Looked up in this database, inside the merge transaction.
						int locCount = getNgramCount(ngram);
						int remCount = cursor.getInt(columnCountPos);
						// Equal or lower remote counts leave the local row untouched.
						if (remCount > locCount) {
							// Build SQL for inserting the data
							sql = null;
							switch (order) {
								case 1:
									sql = "insert or replace into _1_gram (word,count) values ('"
											+ escapeSql(ngram[0]) + "'," + remCount + ");";
									break;
								case 2:
									if (!ngram[0].equalsIgnoreCase(ngram[1])) {
										sql = "insert or replace into _2_gram (word_1,word,count) values ('"
												+ escapeSql(ngram[0]) + "','" + escapeSql(ngram[1]) + "',"
												+ remCount + ");";
									}
									break;
								case 3:
									if (!ngram[0].equalsIgnoreCase(ngram[1]) && !ngram[1].equalsIgnoreCase(ngram[2])) {
										sql = "insert or replace into _3_gram (word_2,word_1,word,count) values ('"
												+ escapeSql(ngram[0]) + "','" + escapeSql(ngram[1]) + "','"
												+ escapeSql(ngram[2]) + "'," + remCount + ");";
									}
									break;
							}

							if (sql != null) {
								database.execSQL(sql);
								inserted++;
							}
						}
						processed++;
					}
					cursor.close();
				}

				// Logs the number of rows read and the number written for this order.
				Log.d("ADBconnector", "Precessed " + processed + " rows. Updated " + inserted + " rows");
			}
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("ADBconnector", "mergeDBs failed", ex);
			ans = false;
		} finally {
			// Covers a failure partway through a table, when the cursor for the current order is
			// still open.
			if (cursor != null) {
				cursor.close();
			}
			database.endTransaction();
		}

		return ans;
	}

	@Override
	public ArrayList<String[]> getTopNgrams(String[] ngram, int numPredicts) {
		// The last element is treated as a prefix, with rows ordered by count, highest first.
		return queryNgrams(ngram, numPredicts, false);
	}

	@Override
	public ArrayList<String[]> getFilteredNgrams(String[] ngram, String filter, int numPredicts) {
		// Each result element holds the n-gram words followed by its count
		ArrayList<String[]> ans = new ArrayList<String[]>();

		// Corrupted db
		if (!isOpen) return ans;

		// Try to execute the query and read all data from it. Return an empty array if failed
		try {
			StringBuffer query = new StringBuffer();
			// buildFilterWhere uses only the context words from ngram and matches the predicted
			// word against filter.
			query.append("SELECT ").append(buildColumnList(ngram.length)).append(" from _" + ngram.length + "_gram ")
					.append(buildFilterWhere(ngram, filter)).append(" ORDER BY count DESC ");
			if (numPredicts >= 0) query.append(" LIMIT " + numPredicts);
			query.append(";");
			Cursor cursor = database.rawQuery(query.toString(), null);
			ans = readRows(cursor, ans);
			cursor.close();
		} catch (Exception ex) {
			Log.e("ADBconnector", "getNgramLikeTableFiltered: Can't get data: " + ex);
		}

		return ans;
	}

	@Override
	public ArrayList getUnigrams() {
		// The empty prefix matches every stored word, most counted first.
		ArrayList words = new ArrayList();
		// exact=true gets past the check that would reject [""]. LIKE '%' then matches every word,
		// and row[0] is the word column.
		for (String[] row : queryNgrams(new String[] { "" }, -1, true)) {
			words.add(row[0]);
		}
		return words;
	}

	@Override
	public int getNgramCount(String[] ngram) {
		int ans = 0;

		// Corrupted db
		if (!isOpen) return 0;

		// Try to execute the query and read the data. Return 0 if failed
		try {
			StringBuffer query = new StringBuffer();
			// For ["a", "b"] this gives SELECT count from _2_gram WHERE word_1 = 'a' AND word =
			// 'b';
			query.append("SELECT count").append(" from _" + ngram.length + "_gram ").append(buildExactWhere(ngram))
					.append(";");
			Cursor cursor = database.rawQuery(query.toString(), null);

			// Read the count
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// The UNIQUE constraint allows at most one matching row. With none, or on
					// error, 0 is returned.
					ans = cursor.getInt(cursor.getColumnIndex("count"));
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception ex) {
			Log.e("ADBconnector", "getNgramCount: Can't get data: " + ex);
		}

		return ans;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected void createTables() {
		// ON CONFLICT REPLACE makes re-inserting the same words overwrite the row, which
		// saveNgrams and mergeDatabases rely on.
		database.execSQL("create table if not exists _1_gram (word TEXT, count INTEGER, UNIQUE (word) ON CONFLICT REPLACE);");
		database.execSQL("create table if not exists _2_gram (word_1 TEXT, word TEXT, count INTEGER, UNIQUE (word_1,word) ON CONFLICT REPLACE );");
		database.execSQL("create table if not exists _3_gram (word_2 TEXT, word_1 TEXT, word TEXT, count INTEGER, UNIQUE (word_2, word_1, word) ON CONFLICT REPLACE );");
	}

	@Override
	public int getUnigramCountSum() {
		int ans = 0;

		// Corrupted db
		if (!isOpen) return 0;

		// Try to execute the query and read the data. Return 0 if failed
		try {
			StringBuffer query = new StringBuffer();
			// Adds up every unigram count, aliased to count so the column lookup below finds it.
			query.append("SELECT SUM(count) as count").append(" FROM _1_gram;");
			Cursor cursor = database.rawQuery(query.toString(), null);

			// Read the count
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ans = cursor.getInt(cursor.getColumnIndex("count"));
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception ex) {
			Log.e("ADBconnector", "getUnigramCountsSum: Can't get data: " + ex);
		}

		return ans;
	}

	@Override
	public ArrayList<String[]> createEmptyResults() {
		// Gives a new, modifiable list in the same row shape the query methods return.
		return new ArrayList<String[]>();
	}
}
