/*
 * Tests NgramDatabase through its shared instance: counts saved in batches, queries by context
 * prefix and word filter, and a backup zip merged back. setUp takes the instance and tearDown
 * releases it, so each test reopens the store. The package-visible helpers counts and count are
 * also used by DictionaryManagerTest.
 */
package com.fenlerel.inputmethod.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NgramDatabaseTest {

    private Context context;
    private NgramDatabase store;

    /**
     * Arguments alternate an n-gram, its words joined by single spaces, and its Integer count. An
     * odd-length array throws when the last count is read.
     */
    static HashMap<String, Integer> counts(Object... keysAndCounts) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < keysAndCounts.length; i += 2) {
            map.put((String) keysAndCounts[i], (Integer) keysAndCounts[i + 1]);
        }
        return map;
    }

    static int count(NgramDatabase db, String ngram) {
        // Splitting on single spaces turns "the cat" into the two-word context the query expects.
        return db.getNgramCount(ngram.split(" "));
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = NgramDatabase.getInstance(context);
    }

    @After
    public void tearDown() {
        NgramDatabase.release();
    }

    @Test
    public void savedNgramsKeepRunningTotalsAndAreQueriedByCount() {
        store.saveNgrams(counts("the", 2, "the cat", 1, "the dog", 3, "a the cat", 1, "don't", 1,
                "the the", 5, "a b b", 1));
        // The second batch adds to the first: "the" becomes 2+1 = 3 and "the cat" becomes 1+4 = 5.
        store.saveNgrams(counts("the", 1, "the cat", 4));

        assertEquals(3, count(store, "the"));
        assertEquals(5, count(store, "the cat"));
        assertEquals(1, count(store, "a the cat"));
        assertEquals(1, count(store, "don't"));
        // Repeated neighbours are not stored.
        assertEquals(0, count(store, "the the"));
        assertEquals(0, count(store, "a b b"));
        // Only "the" (3) and "don't" (1) are stored as unigrams, giving 3+1 = 4.
        assertEquals(4, store.getUnigramCountSum());

        // The last element is the prefix of the predicted word; rows end with word and count.
        ArrayList<String[]> top = store.getTopNgrams(new String[] { "the", "" }, 10);
        assertEquals(2, top.size());
        assertEquals("cat", top.get(0)[1]);
        assertEquals("5", top.get(0)[2]);
        assertEquals("dog", top.get(1)[1]);
        assertEquals(1, store.getTopNgrams(new String[] { "the", "c" }, 10).size());
        assertEquals(1, store.getTopNgrams(new String[] { "the", "" }, 1).size());

        // The filter "d" applies to the predicted word and keeps dog. With a one-element context,
        // "do" matches the unigram "don't", which sits at index 0.
        ArrayList<String[]> filtered = store.getFilteredNgrams(new String[] { "the", "" }, "d", 10);
        assertEquals(1, filtered.size());
        assertEquals("dog", filtered.get(0)[1]);
        assertEquals("don't", store.getFilteredNgrams(new String[] { "" }, "do", 10).get(0)[0]);
        // With no filter, one word matches every word.
        assertEquals(2, store.getFilteredNgrams(new String[] { "" }, null, 10).size());
    }

    @Test
    public void backupZipMergesBackKeepingTheLargerCount() {
        store.saveNgrams(counts("the cat", 5, "a the cat", 2, "dog", 1));
        // The backup is written under the given name, and the returned file is reopened below as a
        // second database.
        File zip = store.backupToZip(context, "backup_user_db");

        // The store is open again after the backup; deleting its files empties it.
        store.deleteDatabaseFiles(context);
        assertEquals(0, count(store, "the cat"));
        store.saveNgrams(counts("the cat", 7, "a the cat", 1));

        NgramDatabase backup = new NgramDatabase(zip, true);
        assertEquals(5, count(backup, "the cat"));
        // Per n-gram the larger count wins: "the cat" keeps 7 over 5, "a the cat" takes 2 over 1,
        // and "dog" exists only in the backup and is copied in.
        assertTrue(store.mergeDatabases(backup, 3));
        backup.deleteDatabaseFiles(null);
        // Deleting with a null context removes the UserDB.db extracted beside the zip.
        assertFalse(new File(zip.getParentFile(), "UserDB.db").exists());

        assertEquals(7, count(store, "the cat"));
        assertEquals(2, count(store, "a the cat"));
        assertEquals(1, count(store, "dog"));
        // The merge adds no reordered n-grams.
        assertEquals(0, count(store, "cat the"));
    }
}
