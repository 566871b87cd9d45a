/*
 * Writes sorted string tables with DictionaryBuilder.writeTable into temp files and reads them
 * back through FrontCoding: lookup by string and by index, misses, prefix ranges whose ends lie in
 * different buckets, uncompressed buckets, and lookup with the beginners flag off. A ContainerFile
 * closed empty and reopened is checked too. Each test opens the table before use, then closes it
 * and deletes the file.
 */
package com.fenlerel.textdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenlerel.textdb.storage.ContainerFile;
import com.fenlerel.textdb.storage.IntRange;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class FrontCodingTest {

    @Test
    public void findsStringsMissesAndPrefixRangesAcrossBuckets() throws Exception {
        File file = File.createTempFile("table", ".tdb");
        // Buckets of two: [ant, bee] [cat, cow] [dog, eel] [elk].
        DictionaryBuilder.writeTable(file, Arrays.asList(
                "ant", "bee", "cat", "cow", "dog", "eel", "elk"), 2, 0);
        FrontCoding table = new FrontCoding(file.getPath());
        table.open();

        assertEquals(3, table.findIndex("cow"));
        assertEquals("cow", table.getString(3));
        assertEquals(6, table.findIndex("elk"));
        // A miss gives minus its insertion point.
        assertEquals(-3, table.findIndex("cod"));
        // Index 7 is one past elk, the last string, and gives an empty string.
        assertEquals("", table.getString(7));

        IntRange c = table.getIndexRange("c");
        assertArrayEquals(new String[] { "cat", "cow" },
                table.getRange(c.getLowerBound(), c.getUpperBound()));
        // eel sits in the bucket [dog, eel] and elk alone in the next, so this range crosses a
        // bucket.
        IntRange e = table.getIndexRange("e");
        assertArrayEquals(new String[] { "eel", "elk" },
                table.getRange(e.getLowerBound(), e.getUpperBound()));
        // bz falls between bee and cat, so no string has it as prefix and the range is empty.
        IntRange none = table.getIndexRange("bz");
        assertEquals(0, table.getRange(none.getLowerBound(), none.getUpperBound()).length);
        table.close();
        file.delete();
    }

    @Test
    public void uncompressedBucketsStayApartInTheCache() throws Exception {
        File file = File.createTempFile("table", ".tdb");
        DictionaryBuilder.writeTable(file, Arrays.asList(
                "ant", "bee", "cat", "cow", "dog", "eel", "elk"), 2, 0, false);
        FrontCoding table = new FrontCoding(file.getPath());
        table.open();

        assertEquals("bee", table.getString(1));
        assertEquals("dog", table.getString(4));
        // Reading index 1 again after the bucket [dog, eel] was loaded checks that the two buckets
        // are held apart.
        assertEquals("bee", table.getString(1));
        table.close();
        file.delete();
    }

    @Test
    public void findsWithoutBeginners() throws Exception {
        File file = File.createTempFile("table", ".tdb");
        DictionaryBuilder.writeTable(file, Arrays.asList(
                "ant", "bee", "cat", "cow", "dog", "eel", "elk"), 2, 0);
        FrontCoding table = new FrontCoding(file.getPath(), false);
        table.open();

        assertEquals(0, table.findIndex("ant"));
        assertEquals(3, table.findIndex("cow"));
        assertEquals(6, table.findIndex("elk"));
        assertEquals(-3, table.findIndex("cod"));
        IntRange e = table.getIndexRange("e");
        assertArrayEquals(new String[] { "eel", "elk" },
                table.getRange(e.getLowerBound(), e.getUpperBound()));
        table.close();
        file.delete();
    }

    @Test
    public void aWrittenContainerOpensForReading() throws Exception {
        File file = File.createTempFile("container", ".tdb");
        new ContainerFile(file.getPath(), 1).close();

        ContainerFile container = new ContainerFile(file.getPath(), 0);
        assertFalse(container.hasEntry("dict"));
        container.close();
        file.delete();
    }
}
