/*
 * Stores and queries per-locale word n-gram counts in an SQLite database, with one table per
 * n-gram length, where word is the last word of the n-gram and word_k is the word k places before
 * it. Lookups build a SELECT from a column list and one of three WHERE builders, bind the words as
 * arguments, order by count descending, and turn each row into a String array through readRows.
 * saveNgrams adds new counts to the stored ones inside one transaction. Every query checks isOpen
 * first. The object also listens for broadcasts that close, reopen or wipe the database, so the
 * open state can change between calls. close() releases both the database and the receiver
 * registration.
 */
package com.fenlerel.inputmethod.predictive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class which handles database connection
 *
 */
public class ADBconnector extends BroadcastReceiver implements NgramSource {

    /**
     * Path of this locale's database file. The clear broadcast deletes every file beside it whose
     * name starts with this file's name.
     */
    File databaseFile;
    private final boolean DEBUG = false;
    private final String TAG = "ADBconnector";
    /**
     * Stays null until an open succeeds. Reads and writes use it only while isOpen is true.
     */
    SQLiteDatabase database = null;
    Statement statement = null;
    /**
     * Set only after a successful open and cleared by closeDatabase. Every public query checks it
     * and returns an empty list or 0 instead of touching a closed handle.
     */
    boolean isOpen = false;
    /**
     * The locale, context and mode are kept so that a restart or clear broadcast can reopen the
     * same database in the same mode.
     */
    private Locale locale;
    private Context context;
    private boolean readOnly;

    /**
     * Opens the database at once, then registers for the broadcasts on the given context. The
     * registration lasts until close() is called.
     */
    public ADBconnector(Locale locale, Context context, boolean rdOnly) {
        this.context = context;
        this.locale = locale;
        this.readOnly = rdOnly;
        openDatabase(locale, context, rdOnly);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenlerel.inputmethod.predictive.ADBconnector.restart");
        filter.addAction("com.fenlerel.inputmethod.predictive.ADBconnector.close");
        filter.addAction("com.fenlerel.inputmethod.predictive.ADBconnector.clear");
        // Only senders holding the app's signature permission may close or clear the database.
        context.registerReceiver(this, filter, "com.fenlerel.inputmethod.latin.permission.USER_DATABASE", null);
    }

    /**
     * Appends every cursor row to ret as a String array holding all columns in query order. For an
     * n-gram query the last element is therefore the count, as text. A null or empty cursor leaves
     * ret unchanged.
     */
    private ArrayList readRows(Cursor c, ArrayList ret) {
        if (c != null) {
            int col = c.getColumnCount();
            if (c.moveToFirst()) {
                do {
                    String[] chunk = new String[col];
                    for (int i = 1; i <= col; i++) {
                        chunk[i - 1] = c.getString(i - 1);
                    }
                    ret.add(chunk);
                } while (c.moveToNext());
            }
        }
        return ret;
    }

    /**
     * Fixes every context word except the last element of words, and adds an optional prefix match
     * on word. Bound values go into args in placeholder order. For words {"a","b","c"} and filter
     * "qu" it gives word_2 = ? AND word_1 = ? AND word LIKE ?, with args a, b, qu%.
     */
    private StringBuffer buildFilterClause(String[] words, String filteredWord, ArrayList<String> args) {
        StringBuffer whereClause = new StringBuffer();

        whereClause.append(" WHERE");

        for ( int j = 0 ; j < words.length; j++) {
            // The last element of words is skipped here. It stands for the word being predicted,
            // and its only constraint is the optional filter.
            if (j < (words.length )-1) {
                // AND is added only between terms, never straight after the bare WHERE.
                if (whereClause.length() > " WHERE".length()) {
                    whereClause.append(" AND ");
                }
                whereClause.append(" word_" + ((words.length  )-j-1) + " = ? ");
                args.add(words[j]);
            }
        }

        if (filteredWord != null && filteredWord.length() > 0) {
            if (whereClause.length() > " WHERE".length()) {
                whereClause.append(" AND ");
            }
            whereClause.append(" word LIKE ?");
            args.add(filteredWord + "%");
        }

        // With nothing to match, every row qualifies.
        if (whereClause.length() == " WHERE".length()) {
            whereClause.setLength(0);
        }
        return whereClause;
    }

    /**
     * Lists the columns from the oldest word to word, then count, which is the same order the
     * WHERE builders bind their arguments. Length 3 gives word_2, word_1, word, count; length 1
     * gives word, count.
     */
    private StringBuffer buildColumnList(int length) {
        StringBuffer columnList = new StringBuffer();
        for(int i = length -1; i >= 0; i--) {
            if (i != 0) {
                columnList.append("word_" + i + ", ");
            } else {
                columnList.append("word, count");
            }
        }
        return columnList;

    }

    /**
     * Opens the user database; when writable, creates it and its n-gram tables if needed.
     */
    private void openDatabase(Locale locale, Context context, boolean rdOnly) {
        // Each locale gets its own file under the app's database directory, named from the
        // locale's three-letter code.
        final String fileName = "UserDB_" + LocaleNames.toThreeLetterCode(locale.toString()) + ".db";
        databaseFile = context.getDatabasePath(fileName);

        // Read-only mode never creates the file or the tables. A missing database only logs an
        // error and leaves isOpen false.
        if (rdOnly) {
            try {
                database = SQLiteDatabase.openDatabase(databaseFile.toString(), null, SQLiteDatabase.OPEN_READONLY);
                isOpen = true;
            } catch (Exception e) {
                Log.e("ADBconnector", "Can't open language model: " + e);
            }
        } else {

            try {
                // Creates the database directory first, so the file can be created inside it.
                databaseFile.getParentFile().mkdirs();
                database = SQLiteDatabase.openDatabase(databaseFile.toString(), null, SQLiteDatabase.CREATE_IF_NECESSARY);

                //"UNIQUE ON CONFLICT REPLACE" - always overrides old value with new one if values are the same, even if (!) all values are specified
                database.execSQL("create table if not exists _1_gram (word TEXT, count INTEGER, UNIQUE (word) ON CONFLICT REPLACE);");
                // In _2_gram, word_1 is the word right before word; in _3_gram, word_2 comes
                // before word_1. The UNIQUE constraints keep each word sequence to a single row.
                database.execSQL("create table if not exists _2_gram (word_1 TEXT, word TEXT, count INTEGER, UNIQUE (word_1,word) ON CONFLICT REPLACE );");
                database.execSQL("create table if not exists _3_gram (word_2 TEXT, word_1 TEXT, word TEXT, count INTEGER, UNIQUE (word_2, word_1, word) ON CONFLICT REPLACE );");
                // Reached only when the open and all three table creations succeeded.
                isOpen = true;
            } catch (Exception e) {
                Log.e("ADBconnector", "Can't open language model: " + e);
            }
        }
    }

    /**
     * Matches one exact n-gram. For {"the","cat"} it gives WHERE word_1 = ? AND word = ?, with
     * args the and cat. The array length must match the table the caller picks.
     */
    private StringBuffer buildExactWhereClause(String[] words, ArrayList<String> args) {
        StringBuffer whereClause = new StringBuffer();

        whereClause.append(" WHERE");

        for ( int j = 0 ; j < words.length; j++) {
            if (j < (words.length )-1) {
                whereClause.append(" word_" + ((words.length  )-j-1) + " = ? AND");
                args.add(words[j]);
            } else {
                whereClause.append(" word = ?");
                args.add(words[words.length - 1]);
            }
        }
        return whereClause;
    }

    /**
     * Like the exact clause, except that the last word is a prefix match. {"the","qu"} gives WHERE
     * word_1 = ? AND word LIKE ?, with args the and qu%.
     */
    private StringBuffer buildPrefixWhereClause(String[] words, ArrayList<String> args) {
        StringBuffer whereClause = new StringBuffer();

        whereClause.append(" WHERE");

        for ( int j = 0 ; j < words.length; j++) {
            if (j < (words.length )-1) {
                whereClause.append(" word_" + ((words.length  )-j-1) + " = ? AND");
                args.add(words[j]);
            } else {
                whereClause.append(" word LIKE ?");
                args.add(words[words.length - 1] + "%");
            }
        }
        return whereClause;
    }

    /**
     * Clears isOpen even when there is no handle, so later queries return at once. The receiver
     * stays registered.
     */
    private void closeDatabase() {
        if (database != null) {
            database.close();
        }
        isOpen = false;
    }

    @Override
    public ArrayList getNgrams(String[] words, int maxItems) {
        // A prefix lookup that rejects an empty prefix.
        return getNgramsByPrefix(words, maxItems, false);
    }

    /**
     * Returns n-grams whose last word starts with the last element of words, most frequent first.
     * @param words preceding words followed by the prefix of the last word
     * @param maxItems maximum number of rows, or a negative value for no limit
     * @param permitEmptyPrefix skips the check for an empty prefix
     * @return rows of words followed by their count
     */
    public ArrayList getNgramsByPrefix(String[] words, int maxItems, boolean permitEmptyPrefix) {
        ArrayList ret = new ArrayList();

        // Returns an empty list when the database is closed. Unless permitEmptyPrefix is set, it
        // also does so when there are no words or the only word is null or empty. An empty prefix
        // that follows context words still goes ahead.
        if (!isOpen || (!permitEmptyPrefix && (words.length == 0 || words.length == 1 && (words[0] == null || words[0].isEmpty())))) {
            return ret;
        }
        else{
            try{
                ArrayList<String> args = new ArrayList<String>();
                StringBuffer sql = new StringBuffer("SELECT ");
                sql.append(buildColumnList(words.length));
                // The table is picked by the number of words, so 1 to 3 words are supported. Any
                // other count names a table that was never created; the query throws, and the
                // empty list is returned after logging.
                sql.append(" from _" + words.length + "_gram ");
                sql.append(buildPrefixWhereClause(words, args));
                sql.append(" ORDER BY count DESC ");
                // A negative maxItems adds no LIMIT, so every match is returned.
                if (maxItems >= 0) {
                    sql.append(" LIMIT " +  maxItems  );
                }
                sql.append(";");
                // Words go in as bound arguments. Only the column and table names are joined into
                // the SQL text.
                Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));

                ret = readRows(cursor, ret);
                cursor.close();
            } catch (Exception e) {
                Log.e("ADBconnector", "getNgramLikeTable: Can't get data: "+e);
            }
        }
        return ret;
    }

    /**
     * Adds each entry's count to the stored count of the same n-gram and writes the total, all
     * inside one transaction. Keys are word sequences of one to three words separated by single
     * spaces; blank keys are skipped.
     */
    public void saveNgrams(HashMap<String, Integer> words) {
        String ngramStr = ""; // a strings to log in case of exception
        String[] ngramArr = null;
        if (!isOpen) {
            return;
        }
        try {
            database.beginTransaction();
            int nProceded = 0;

            for (Map.Entry<String, Integer> ngram : words.entrySet()) {

                ngramStr = ngram.getKey();
                int count = ngram.getValue();

                if (ngramStr.trim().length() < 1) { continue; }

                ngramArr = ngramStr.split(" ");
                String query = null;
                Object[] queryArgs = null;
                int len =ngramArr.length;

                // The stored count is read before writing. If "the cat" has 3 stored and the map
                // brings 2, the row becomes 5, and the replace conflict rule swaps the old row for
                // the new one.
                int countNgram = count + getNgramCount(ngramArr);

                switch (len) {
                    case 3:
                        // An n-gram with a word repeated next to itself, compared ignoring case,
                        // is not stored. Keys of more than three words leave query null and are
                        // skipped as well.
                        if (!ngramArr[0].equalsIgnoreCase(ngramArr[1]) && !ngramArr[1].equalsIgnoreCase(ngramArr[2])) {
                            query = "insert or replace into _3_gram (word_2,word_1,word,count) values (?,?,?,?);";
                            queryArgs = new Object[] {ngramArr[0], ngramArr[1], ngramArr[2], countNgram};
                        }
                        break;
                    case 2 :
                        if (!ngramArr[0].equalsIgnoreCase(ngramArr[1])) {
                            query = "insert or replace into _2_gram (word_1,word,count) values (?,?,?);";
                            queryArgs = new Object[] {ngramArr[0], ngramArr[1], countNgram};
                        }
                        break;
                    case 1:
                        query = "insert or replace into _1_gram (word,count) values (?,?);";
                        queryArgs = new Object[] {ngramArr[0], countNgram};
                        break;
                }

                if (query != null) {
                    database.execSQL(query, queryArgs);
                    nProceded++;
                }
            }

            // Reached only if no write threw. Otherwise endTransaction rolls back every write made
            // by this call, not only the one that failed.
            database.setTransactionSuccessful();
        } catch (Exception e) {
           Log.e("ADBconnector", "on writing ngram: " + ngramStr + " " + Arrays.toString(ngramArr), e);
        } finally {
            // Always ends the transaction, and commits only when it was marked successful.
            database.endTransaction();
        }
    }

    @Override
    public ArrayList getFilteredNgrams(String[] words, String filteredWord, int maxItems) {
        ArrayList ret = new ArrayList();

        if (!isOpen ) {
            return ret;
        }
        else{
            try{
                ArrayList<String> args = new ArrayList<String>();
                StringBuffer sql = new StringBuffer("SELECT ");
                sql.append(buildColumnList(words.length));
                sql.append(" from _" + words.length + "_gram ");
                sql.append(buildFilterClause(words, filteredWord, args));
                sql.append(" ORDER BY count DESC ");
                if (maxItems >= 0) {
                    sql.append(" LIMIT " +  maxItems  );
                }
                sql.append(";");
                Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));

                ret = readRows(cursor,ret);
                cursor.close();
            } catch (Exception e) {
                Log.e("ADBconnector", "getNgramLikeTableFiltered: Can't get data: "+e);
            }
        }
        return ret;
    }

    /**
     * Closes the database and unregisters the receiver. A second call would throw, because the
     * receiver is no longer registered.
     */
    public void close() {
        closeDatabase();
        context.unregisterReceiver(this);
    }

    @Override
    public int getNgramCount(String[] words) {
        int count = 0;
        if (isOpen) {
            try {
                ArrayList<String> args = new ArrayList<String>();
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT count from _" + words.length + "_gram ");
                sql.append(buildExactWhereClause(words, args));
                sql.append(";");
                Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            count = cursor.getInt(cursor.getColumnIndex("count"));
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("ADBconnector", "getNgramCount: Can't get data: " + e);
            }
        }
        return count;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getUnigramCountsSum() {
        int count = 0;
        if (isOpen) {
            try {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT SUM(count) as count FROM _1_gram;");
                Cursor cursor = database.rawQuery(sql.toString(), null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            count = cursor.getInt(cursor.getColumnIndex("count"));
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();

            } catch (Exception e) {
                Log.e("ADBconnector", "getUnigramCountsSum: Can't get data: " + e);
            }
        }
        return count;
    }

    @Override
    public ArrayList getEmptyNgrams() {
        // Always returns a new empty list.
        return new ArrayList();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.fenlerel.inputmethod.predictive.ADBconnector.restart")) {
            Log.d("ADBconnector", "got restart intent");
            closeDatabase();
            openDatabase(locale, this.context, readOnly);
        } else if (action.equals("com.fenlerel.inputmethod.predictive.ADBconnector.close")) {
            Log.d("ADBconnector", "got close intent");
            closeDatabase();
        } else if (action.equals("com.fenlerel.inputmethod.predictive.ADBconnector.clear")) {
            Log.d("ADBconnector", "got clear intent");
            closeDatabase();
            // Clear deletes the database file and every sibling whose name starts with it, such as
            // SQLite's journal files, then reopens. A writable connector recreates empty tables; a
            // read-only one stays closed because the file is gone.
            File parent = new File(databaseFile.getParent());
            final String prefix = databaseFile.getName();
            File[] files = parent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith(prefix);
                }
            });
            for (File f : files) {
                f.delete();
            }
            openDatabase(locale, this.context, readOnly);
        }
    }
}
