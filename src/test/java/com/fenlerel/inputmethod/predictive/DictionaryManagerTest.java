/*
 * Tests DictionaryManager's static operations on the Robolectric application: installing
 * dictionary zips and resolving locales to them, pruning dictionaries, saving and loading
 * dictionary infos, encrypting files, moving the data directory to external storage, and clearing
 * learned user data. Each test first calls setStorageLocation(1). Expected paths come from
 * getDictionaryDirectory so they follow the current location. The zip helper writes each entry's
 * own name as its content, so an installed file can be matched to the entry it came from.
 */
package com.fenlerel.inputmethod.predictive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.fenlerel.inputmethod.predictive.DictionaryManager.DictionaryInfo;
import com.fenlerel.inputmethod.predictive.DictionaryManager.DictionaryInfos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DictionaryManager.setStorageLocation(1);
    }

    /**
     * Entry names are written as given, including path segments such as "../", so tests can check
     * how the installer treats them.
     */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(context.getCacheDir(), name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(entry.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    private File dictionaryFile(String name) {
        return new File(DictionaryManager.getDictionaryDirectory(context), name);
    }

    @Test
    public void installsZipsListsThemAndRemovesUnlistedOnes() throws IOException {
        // The bundled list must contain at least these three names. Other entries are allowed.
        assertTrue(DictionaryManager.readLanguageList(context).containsAll(
                Arrays.asList("en_us", "de_de", "he_il")));

        // File names carry the dictionary name and a version. The "../outside.conf" entry must not
        // be written outside the dictionary directory, which is checked further down.
        File en = zip("pred_kn_en_us_3.zip", "en_us.conf", "en_us_1.tdb", "main_en_us.jet",
                "../outside.conf");
        File de = zip("pred_kn_de_de_1.zip", "de_de.conf", "de_de_1.tdb");
        assertTrue(DictionaryManager.copyAssetsToInternal(context, en, de));

        // Names are compared as sets because listDictionaryNames gives no promised order.
        assertEquals(new HashSet(Arrays.asList("en_us", "de_de")),
                new HashSet(DictionaryManager.listDictionaryNames(context)));
        assertEquals("en_us.conf", new String(Files.readAllBytes(dictionaryFile("en_us.conf").toPath()), "UTF-8"));
        assertFalse(new File(context.getFilesDir(), "outside.conf").exists());

        // en_CA maps to the en_us dictionary; de_de has no main dictionary.
        assertEquals(dictionaryFile("main_en_us.jet").getPath(),
                DictionaryManager.findMainDictionary(context, new Locale("en", "CA")));
        assertNull(DictionaryManager.findMainDictionary(context, Locale.GERMANY));

        // Files of every dictionary not in the given list are deleted, here all of de_de.
        DictionaryManager.removeUnlistedDictionaries(Arrays.asList("en_us"), context);
        assertEquals(Arrays.asList("en_us"), DictionaryManager.listDictionaryNames(context));
        assertFalse(dictionaryFile("de_de_1.tdb").exists());
    }

    @Test
    public void importedInfosAreSavedAndLoadedBack() {
        // The listing is comma-separated name_version pairs, and each version becomes
        // availableVersion (de_de gets 12). buildDictionaryKey uses the available version when its
        // flag is true (3) and the installed version when false, still 0 straight after import.
        DictionaryInfos infos = DictionaryManager.importDictionaryInfos("en_us_3,de_de_12", context);
        DictionaryInfo en = infos.dictInfos.get("en_us");
        assertEquals("pred_kn_en_us_3", DictionaryManager.buildDictionaryKey(en, true));
        assertEquals("pred_kn_en_us_0", DictionaryManager.buildDictionaryKey(en, false));

        en.version = 3;
        // The round trip must keep the installed version, the available version and the last
        // availability check time.
        assertTrue(DictionaryManager.saveDictionaryInfos(infos, context));
        DictionaryInfos loaded = DictionaryManager.loadDictionaryInfos(context);
        assertEquals(3, loaded.dictInfos.get("en_us").version);
        assertEquals(12, loaded.dictInfos.get("de_de").availableVersion);
        assertEquals(infos.getLastAvailabilityCheck(), loaded.getLastAvailabilityCheck());

        // A newer listing raises the available version and keeps the installed one.
        DictionaryManager.importDictionaryInfos("en_us_4", context);
        DictionaryInfo updated = DictionaryManager.loadDictionaryInfos(context).dictInfos.get("en_us");
        assertEquals(3, updated.version);
        assertEquals(4, updated.availableVersion);
    }

    @Test
    public void encryptedFileDecryptsWithTheSamePassword() throws Exception {
        File plain = new File(context.getCacheDir(), "plain.zip");
        byte[] data = "user n-grams, more than one AES block long".getBytes("UTF-8");
        Files.write(plain.toPath(), data);
        File encrypted = new File(context.getCacheDir(), "encrypted.dat");
        File decrypted = new File(context.getCacheDir(), "decrypted.zip");

        DictionaryManager.encryptFile(plain.getPath(), encrypted.getPath(), "secret");
        // Only checks that the stored bytes differ from the input. The ciphertext format is not
        // asserted.
        assertFalse(Arrays.equals(data, Files.readAllBytes(encrypted.toPath())));
        DictionaryManager.decryptFile(encrypted.getPath(), decrypted.getPath(), "secret");
        assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
    }

    @Test
    public void dataFolderMovesToWritableExternalStorageWithRoom() throws IOException {
        DictionaryManager.copyAssetsToInternal(context, zip("pred_kn_en_us_3.zip", "en_us.conf"));
        File external = context.getExternalFilesDir(null);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only external storage gives code 5 with nothing moved. Each later call is checked
        // by its return code and by where the files end up.
        assertEquals(5, DictionaryManager.moveDataDirectory(context, 2, false));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only 4 free blocks are registered, so the move stops with code 1 and the files stay in
        // place.
        ShadowStatFs.registerStats(external, 100, 4, 4);
        assertEquals(1, DictionaryManager.moveDataDirectory(context, 2, false));
        assertTrue(dictionaryFile("en_us.conf").exists());

        ShadowStatFs.registerStats(external, 1000, 1000, 1000);
        // A file left at the destination is no copy: the move fails and keeps both.
        File leftover = new File(external, "data/en_us.conf");
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), "old".getBytes("UTF-8"));
        // Code 2 when a file with the same name already exists at the destination. Neither side is
        // overwritten or deleted.
        assertEquals(2, DictionaryManager.moveDataDirectory(context, 2, false));
        assertTrue(dictionaryFile("en_us.conf").exists());
        assertEquals("old", new String(Files.readAllBytes(leftover.toPath()), "UTF-8"));

        leftover.delete();
        // With the destination clear the move returns 0, and the file exists only under the
        // external data folder.
        assertEquals(0, DictionaryManager.moveDataDirectory(context, 2, false));
        assertTrue(new File(external, "data/en_us.conf").exists());
        assertFalse(dictionaryFile("en_us.conf").exists());
    }

    @Test
    public void clearUserDataForgetsLearnedNgramsAndTrainingTime() {
        // The saved counts are closed by release before clearing, and getInstance afterwards opens
        // a fresh instance over what remains on disk.
        NgramDatabase.getInstance(context).saveNgrams(NgramDatabaseTest.counts("hello", 3));
        NgramDatabase.release();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_last_sms_training", 1234).apply();

        DictionaryManager.clearUserData(context);

        NgramDatabase store = NgramDatabase.getInstance(context);
        try {
            assertEquals(0, NgramDatabaseTest.count(store, "hello"));
        } finally {
            NgramDatabase.release();
        }
        // The default of -1 would be returned if the key were removed, so reading 0 shows the
        // training time is written as 0 instead.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("pref_last_sms_training", -1));
    }
}
