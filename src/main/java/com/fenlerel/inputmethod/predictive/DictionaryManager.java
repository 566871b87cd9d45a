/*
 * Keeps the keyboard's dictionary files and their bookkeeping in order. It picks the data folder,
 * unpacks zipped dictionaries into it, moves it between internal and external storage, deletes
 * dictionaries and user data, and encrypts or decrypts single files with AES. Version bookkeeping
 * lives in a DictionaryInfos map. loadDictionaryInfos reads that map from one JSON string in the
 * default shared preferences, and saveDictionaryInfos writes it back; importDictionaryInfos merges
 * a comma-separated list of offered versions in between. Most file methods find their folder
 * through getDictionaryDirectory, whose choice is cached in the static useExternalStorage flag.
 */
package com.fenlerel.inputmethod.predictive;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import fileutil.FileSizes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryManager {

    /**
     * One dictionary's entry, keyed by name in DictionaryInfos. version and availableVersion are
     * kept apart so buildDictionaryKey can name either one; importDictionaryInfos only ever
     * changes availableVersion.
     */
    public static class DictionaryInfo {
        public String name;
        public int version;
        public int availableVersion;

        @Override
        public String toString() {
            return "<DictionaryInfo " + name + " v=" + version + " av=" + availableVersion + ">";
        }
    }

    public static class DictionaryInfos {

        /**
         * One formatter serves both reading and writing the check date, so a stored string always
         * has the "yyyy-MM-dd HH:mm:ss" shape that setLastAvailabilityCheck can parse back.
         * Locale.ENGLISH keeps the digits independent of the device language.
         */
        public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        public Map<String, DictionaryInfo> dictInfos = new HashMap<String, DictionaryInfo>();
        public Date lastAvailabilityCheck;

        public void setLastAvailabilityCheck(String strDate) {
            if (strDate == null) {
                lastAvailabilityCheck = null;
            } else {
                // A string that fails to parse is only logged, and the earlier value of
                // lastAvailabilityCheck is kept rather than cleared.
                try {
                    lastAvailabilityCheck = dateFormat.parse(strDate);
                } catch (ParseException ex) {
                    Log.d("FilesManipulator", "Bad date string " + strDate, ex);
                }
            }
        }

        /**
         * Returns null when no date is set. saveDictionaryInfos passes that null to
         * JSONObject.put, which removes the key, so the stored JSON then has no date and loading
         * sees none.
         */
        public String getLastAvailabilityCheck() {
            if (lastAvailabilityCheck == null) {
                return null;
            } else {
                return dateFormat.format(lastAvailabilityCheck);
            }
        }
    }

    /**
     * Cached storage choice: null means not yet read from preferences, false means the internal
     * files folder, and true the external one. Only setStorageLocation changes it, so
     * moveDataDirectory alone does not switch where getDictionaryDirectory points.
     */
    static Boolean useExternalStorage = null;

    /**
     * Rebuilds DictionaryInfos from the "pref_dictionary_infos_json" preference, shaped as
     * {"dictInfos": {name: {"version": n, "availableVersion": m}}, "lastAvailabilityCheck": date}.
     * A missing preference gives an empty map with no date.
     */
    public static DictionaryInfos loadDictionaryInfos(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json_str = prefs.getString("pref_dictionary_infos_json", null);

        DictionaryInfos dictionaryInfos = new DictionaryInfos();
        if (json_str != null) {
            try {
                JSONObject jinfo = new JSONObject(json_str);
                JSONObject jdicts = jinfo.getJSONObject("dictInfos");
                Iterator names = jdicts.keys();
                while (names.hasNext()) {
                    DictionaryInfo info = new DictionaryInfo();
                    info.name = (String) names.next();
                    JSONObject jdict = jdicts.getJSONObject(info.name);
                    info.version = jdict.getInt("version");
                    info.availableVersion = jdict.getInt("availableVersion");
                    dictionaryInfos.dictInfos.put(info.name, info);
                }

                if (jinfo.has("lastAvailabilityCheck")) {
                    dictionaryInfos.setLastAvailabilityCheck(jinfo.getString("lastAvailabilityCheck"));
                }

            } catch (JSONException ex) {
                // On a JSON error, entries read before the failing one stay in the map; only the
                // date is reset.
                Log.d("FilesManipulator", "Failed to parse dictionary infos JSON", ex);
                dictionaryInfos.lastAvailabilityCheck = null;
            }
        } else {
            dictionaryInfos.lastAvailabilityCheck = null;
        }
        return dictionaryInfos;
    }

    public static String getDictionaryDirectory(Context context) {
        String path = context.getFilesDir() + File.separator + "data";
        
        // The storage choice is read from preferences only on the first call, with "1" (internal)
        // as the default. Later edits to the preference take effect only through
        // setStorageLocation.
        if ( useExternalStorage == null ) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String val = prefs.getString("pref_key_dict_location", "1");
            setStorageLocation(Integer.parseInt(val));
        }
        
        if ( useExternalStorage ) {
            path = context.getExternalFilesDir(null) + File.separator + "data";
        }
        return path;
    }

    /**
     * Lists dictionaries by their ".conf" files: "en_us.conf" yields "en_us", and any other file
     * in the folder is ignored. mkdirs runs first so that a missing folder lists as empty.
     */
    public static ArrayList listDictionaryNames(Context context) {
        ArrayList ret = new ArrayList();
        File dictionaryDir = new File(getDictionaryDirectory(context));
        dictionaryDir.mkdirs();

        String[] fnames = dictionaryDir.list();
        if (fnames != null) {
            for (String fname : fnames) {
                if (fname.endsWith(".conf")) {
                    ret.add(fname.substring(0, fname.indexOf(".conf")));
                }
            }
        }
        return ret;
    }

    /**
     * Reads only the first line of the asset "predictive.txt" and splits it on commas, so
     * "en_us,de_de" gives two names. If opening or reading throws, langsString stays "", and the
     * list then holds one empty string.
     */
    public static ArrayList readLanguageList(Context context) {
        ArrayList ret = new ArrayList();
        InputStreamReader reader = null;
        String langsString = "";
        BufferedReader inp = null;
        try {
            reader = new InputStreamReader(context.getAssets().open("predictive.txt"), "UTF-8");
            inp = new BufferedReader(reader);
            langsString = inp.readLine();
        } catch (Exception ex) {
            Log.e("FilesManipulator", "Exception getting languages: " + ex);
        } finally {
            try {
                inp.close();
                reader.close();
            } catch (Exception ex) {
                Log.e("FilesManipulator", "Exception closing file: " + ex);
            }
        }
        String[] langs = langsString.split(",");
        for (int i = 0; i < langs.length; i++) {
            ret.add(langs[i]);
        }

        return ret;
    }

    /**
     * Wipes learned user data, with deletion by name prefix: any file starting with UserDB in the
     * database folder, or with UserHistoryDictionary, userunigram or contacts in the files folder,
     * is removed. The stored pref_last_sms_training value is then reset to 0.
     */
    public static void clearUserData(Context context) {
        // The path "foo" is used only for its parent, the app's database folder; no file by that
        // name needs to exist.
        File dbFoo = context.getDatabasePath("foo");
        deleteFilesWithPrefix("UserDB", new File(dbFoo.getParent()));
        NgramDatabase.getInstance(context).deleteDatabaseFiles(context);
        NgramDatabase.release();
        File filesPath = context.getFilesDir();
        deleteFilesWithPrefix("UserHistoryDictionary", filesPath);
        deleteFilesWithPrefix("userunigram", filesPath);
        deleteFilesWithPrefix("contacts", filesPath);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("pref_last_sms_training", 0)
                .apply();
    }

    /**
     * Passes each UserDB_*.db file in the database folder, by absolute path, to
     * UserDataBackupService.startMigrateDb, with one call per file. The folder is found through
     * getDatabasePath("foo"), as in clearUserData.
     */
    public static void backupUserDatabases(Context context) {
        File dbFoo = context.getDatabasePath("foo");

        FileFilter userDBFilesFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith("UserDB_") && file.getName().endsWith(".db");
            }
        };

        // Created first, so that a fresh install lists nothing instead of failing.
        new File(dbFoo.getParent()).mkdirs();
        File[] databases = new File(dbFoo.getParent()).listFiles(userDBFilesFilter);
        for (File database : databases) {
            UserDataBackupService.startMigrateDb(context, database.getAbsolutePath());
        }
    }

    /**
     * Returns a status code: 0 when done or when source and destination are the same, 1 for too
     * little space, 2 when a copy failed and was rolled back, 3 when the destination folder is
     * missing after mkdirs, 4 for no external storage, and 5 for read-only external storage.
     * toLocationKind 1 is the internal files folder and 2 the external one. With migrate_only
     * true, the checks run and the destination is created, but no file is copied or deleted.
     */
    public static int moveDataDirectory(Context context, int toLocationKind, boolean migrate_only) {
        String oldTarget = getDictionaryDirectory(context);
        String target = "";

        if (toLocationKind == 1) {
            target = context.getFilesDir() + File.separator + "data";
        } else if (toLocationKind == 2) {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
            if (!mExternalStorageAvailable) {
                Log.d("FilesManipulator", "Ooops, no SD Card.");
                return 4;
            } else if (!mExternalStorageWriteable) {
                Log.d("FilesManipulator", "Ooops, card is write protected.");
                return 5;
            } else {
                target = context.getExternalFilesDir(null) + File.separator + "data";
            }
        }

        // Equal paths mean the data already sits at the requested place, so nothing is checked or
        // copied.
        if (!oldTarget.equals(target)) {
            File dir = new File(oldTarget);
            // Created first, so that a data folder not made yet moves as an empty one.
            dir.mkdirs();
            // Only regular files at the top level are counted, matching what the copy loop moves.
            // If availableSpace fails it returns -1, which any size meets, so the move stops with
            // 1. Equality also counts as too little: 10 MB of files against 10 MB free fails.
            long size = directorySize(oldTarget);
            long space = availableSpace(new File(target));
            if (size >= space) {
                Log.d("FilesManipulator", "Ooops, not enough space at destination.");
                return 1;
            }
            String[] oldFiles = dir.list();
            File newDir = new File(target);
            newDir.mkdirs();
            if (!newDir.exists()) {
                Log.d("FilesManipulator", "Ooops, cound not create destination directory.");
                return 3;
            }

            // Names of the files copied so far. They are used to undo a partial move and, after
            // success, to delete exactly these originals.
            ArrayList<String> copiedFiles = new ArrayList<String>();

            boolean success = false;
            if (!migrate_only) {
                try {
                    for (String fileName : oldFiles) {
                        File oldFile = new File(oldTarget + File.separator + fileName);
                        if (oldFile.isFile()) {
                            // A file already at the destination is not overwritten; the move
                            // fails and rolls back instead.
                            if (!copyFile(oldFile,
                                    new File(target + File.separator + fileName))) {
                                throw new IOException(fileName + " already exists at " + target);
                            }
                            copiedFiles.add(fileName);
                        }
                    }
                    success = true;
                } catch (Exception e) {
                    Log.d("FilesManipulator", "while moving: " + e);
                    success = false;

                    // Roll back: remove the copies already made at the destination.
                    for (String fileName : copiedFiles) {
                        File newFile = new File(target + File.separator + fileName);
                        newFile.delete();
                    }
                    return 2;
                }

                // Originals are deleted only once every file has been copied, so a failure part
                // way leaves the old folder complete.
                if (success) {
                    for (String fileName : copiedFiles) {
                        File newFile = new File(oldTarget + File.separator + fileName);
                        newFile.delete();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the entry for dictName, creating and registering one with both versions at 0 if
     * absent, so callers can assign fields on the result directly.
     */
    public static DictionaryInfo getOrCreateInfo(DictionaryInfos dictionaryInfos, String dictName) {
        DictionaryInfo res = dictionaryInfos.dictInfos.get(dictName);
        if (res == null) {
            Log.d("FilesManipulator", "Creating dicitonary info " + dictName);
            res = new DictionaryInfo();
            res.name = dictName;
            res.availableVersion = 0;
            res.version = 0;
            dictionaryInfos.dictInfos.put(dictName, res);
        }
        return res;
    }

    /**
     * Returns false without writing when destFile already exists. Otherwise it creates the file
     * and copies the whole source through FileChannel.transferFrom, starting at offset 0.
     */
    private static Boolean copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        } else {
            return false;
        }
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        return true;
    }

    /**
     * Builds "pred_kn_<name>_<number>", taking availableVersion when asked and version otherwise.
     * For example, name "de_de" with version 3 and availableVersion 5 gives "pred_kn_de_de_3" or
     * "pred_kn_de_de_5".
     */
    public static String buildDictionaryKey(DictionaryInfo dict, boolean availableVersion) {

        StringBuilder strb = new StringBuilder("pred_kn");
        strb.append('_');
        strb.append(dict.name);
        if (availableVersion) {
            strb.append('_').append(dict.availableVersion);
        } else {
            strb.append('_').append(dict.version);
        }
        return strb.toString();
    }

    /**
     * Copies the source 8 bytes at a time through a CipherOutputStream; closing that stream writes
     * the cipher's final block, so the output is incomplete without it. The key comes from
     * makeAesKey with the provider's default "AES" transformation, so decryptFile must be given
     * the same key string.
     */
    static void encryptFile(String sourcefileName, String destfileName, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        try (java.io.FileInputStream source = new java.io.FileInputStream(sourcefileName);
                java.io.FileOutputStream dest = new java.io.FileOutputStream(destfileName)) {
            byte[] keybytes = makeAesKey(key);
            javax.crypto.spec.SecretKeySpec skeySpec = new javax.crypto.spec.SecretKeySpec(keybytes, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, skeySpec);
            javax.crypto.CipherOutputStream cos = new javax.crypto.CipherOutputStream(dest, cipher);

            int bufsize = 8;
            byte[] buffer = new byte[bufsize];
            int n = 0;
            while ((n = source.read(buffer)) != -1) {
                cos.write(buffer, 0, n);
            }
            cos.flush();
            cos.close();
        }
    }

    /**
     * Deletes the files of every dictionary whose ".conf" name is not in languages. A null or
     * empty list returns first, since otherwise every dictionary in the folder would be deleted.
     */
    public static void removeUnlistedDictionaries(List languages, Context context) {
        if ((languages == null) || (languages.size() == 0)) {
            return;
        }

        File dictionaryDir = new File(getDictionaryDirectory(context));
        dictionaryDir.mkdirs();
        String[] fnames = dictionaryDir.list();
        for (String fname : fnames) {
            if (fname.endsWith(".conf")) {
                String dictName = fname.substring(0, fname.indexOf(".conf"));
                if (!languages.contains(dictName)) {
                    deleteDictionaryFiles(dictName, dictionaryDir);
                }
            }
        }
    }

    /**
     * With no files given, every entry at the root of the app assets goes to unzipFile, which
     * ignores names not ending in ".zip". Given files are unpacked from disk, skipping null or
     * missing ones. The result is true only if every attempted archive unpacked.
     */
    public static boolean copyAssetsToInternal(Context context, File... dictionaries) {
        File dictionaryDir = new File(getDictionaryDirectory(context));
        boolean success = true;
        dictionaryDir.mkdirs();

        if ((dictionaries == null) || (dictionaries.length == 0)) {
            AssetManager assetManager = context.getAssets();

            String[] fnames;
            try {
                fnames = assetManager.list("");
                for (String fname : fnames) {
                    // every archive is unpacked, even after an earlier failure
                    success &= unzipFile(fname, dictionaryDir, assetManager);
                }
            } catch (Exception ex) {
                Log.e("FilesManipulator", "Can't copy data to internal directory.", ex);
                success = false;
            }
        } else {
            for (File f : dictionaries) {
                if ((f != null) && f.exists()) {
                    success &= unzipFile(f.getAbsolutePath(), dictionaryDir, null);
                }
            }
        }
        return success;
    }

    /**
     * Serializes each entry as {"version", "availableVersion"} under "dictInfos", adds the date
     * string, and stores the result asynchronously with apply. An entry that fails to serialize is
     * logged and left out while the rest are still saved. It returns false only when the top level
     * cannot be built.
     */
    public static boolean saveDictionaryInfos(DictionaryInfos dictionaryInfos, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject json = new JSONObject();
        JSONObject dictInfos = new JSONObject();
        Iterator it = dictionaryInfos.dictInfos.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            try {
                JSONObject jinfo = new JSONObject();
                jinfo.put("version", ((DictionaryInfo) pairs.getValue()).version);
                jinfo.put("availableVersion", ((DictionaryInfo) pairs.getValue()).availableVersion);
                dictInfos.put((String) pairs.getKey(), jinfo);
            } catch (JSONException ex) {
                Log.e("FilesManipulator", "Can't save dictionary info " + pairs.getKey(), ex);
            }
        }

        try {
            json.put("dictInfos", dictInfos);
            json.put("lastAvailabilityCheck", dictionaryInfos.getLastAvailabilityCheck());
        } catch (JSONException ex) {
            Log.e("FilesManipulator", "Can't save dictionary infos", ex);
            return false;
        }

        prefs.edit().putString("pref_dictionary_infos_json", json.toString()).apply();

        return true;
    }

    /**
     * Opens fname from the assets when assetManager is given, and from the file system otherwise.
     * Each entry name is appended to targetDir and written there as a file, and no folders are
     * created. An entry whose parent folder does not exist therefore throws, and the archive
     * returns false with earlier entries left on disk.
     */
    private static boolean unzipFile(String fname, File targetDir, AssetManager assetManager) {
        boolean success = true;
        // One 100 KiB buffer is reused for every entry of the archive.
        byte[] buffer = new byte[100 * 1024];
        try {
            String agregiertDir = targetDir + File.separator;
            if (fname.endsWith(".zip")) {
                InputStream is;
                if (assetManager != null) {
                    is = assetManager.open(fname);
                } else {
                    is = new FileInputStream(fname);
                }

                String targetPath = targetDir.getCanonicalPath() + File.separator;
                // Closed also when a read or write fails.
                try (ZipInputStream zis = new ZipInputStream(is)) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        String destName = agregiertDir + entry.getName();
                        // skip entries that would land outside the target directory
                        if (!new File(destName).getCanonicalPath().startsWith(targetPath)) {
                            zis.closeEntry();
                            continue;
                        }
                        try (FileOutputStream fos = new FileOutputStream(destName)) {
                            int n = zis.read(buffer);
                            while (n != -1) {
                                fos.write(buffer, 0, n);
                                n = zis.read(buffer);
                            }
                        }
                        zis.closeEntry();
                    }
                }
            } else {
                Log.d("FilesManipulator", "Unknown file format.");
            }
        } catch (Exception ex) {
            Log.e("FilesManipulator", "Can't unzip to internal directory.", ex);
            success = false;
        }

        return success;
    }

    /**
     * Splits at the last underscore, so "en_us_7" gives name "en_us" and version 7. A non-numeric
     * tail throws NumberFormatException to the caller.
     */
    private static DictionaryInfo parseDictionaryInfo(String str) {

        DictionaryInfo ret = new DictionaryInfo();
        int lastUnderscore = str.lastIndexOf('_');
        ret.version = Integer.parseInt(str.substring(lastUnderscore + 1));
        ret.name = str.substring(0, lastUnderscore);

        return ret;
    }

    /**
     * Sums the sizes of regular files directly inside dirname; subfolders and their contents are
     * not counted.
     */
    private static long directorySize(String dirname) {
        File directory = new File(dirname);
        String[] files = directory.list();
        long size = 0;

        for (String fileName : files) {
            File file = new File(dirname + File.separator + fileName);
            if (file.isFile()) {
                size += FileSizes.fileSize(file);
            }
        }
        return size;
    }

    /**
     * Copies the UTF-8 bytes of password into a 16-byte AES-128 key. Longer passwords are cut to
     * their first 16 bytes and shorter ones are padded with zero bytes: a 5-byte password fills
     * bytes 0 to 4 and leaves 11 zeros.
     */
    static byte[] makeAesKey(String password) throws UnsupportedEncodingException {
        final int KEYSIZE = 16;
        byte[] pwdBytes = password.getBytes("UTF-8");
        byte[] keyBytes = new byte[KEYSIZE];
        System.arraycopy(pwdBytes, 0, keyBytes, 0, Math.min(pwdBytes.length, keyBytes.length));
        return keyBytes;
    }

    /**
     * Merges a list such as "en_us_7,de_de_4" into the stored infos. Only availableVersion
     * changes, and version numbers and unlisted entries stay as they were. The check date is set
     * to now and everything is saved; null means saving failed.
     */
    public static DictionaryInfos importDictionaryInfos(String dictsStr, Context context) {

        String[] dictStrs = dictsStr.split(",");

        DictionaryInfos dictionaryInfos = loadDictionaryInfos(context);

        for (String dictStr : dictStrs) {
            DictionaryInfo dictInfo = parseDictionaryInfo(dictStr);
            getOrCreateInfo(dictionaryInfos, dictInfo.name).availableVersion = dictInfo.version;
        }

        dictionaryInfos.lastAvailabilityCheck = new Date();

        if (!saveDictionaryInfos(dictionaryInfos, context)) {
            return null;
        }

        return dictionaryInfos;
    }

    /**
     * Removes the five files of one dictionary: <name>.conf, <name>_1.tdb, <name>_2.tdb,
     * <name>_3.tdb and main_<name>.jet. A missing file just makes File.delete return false.
     */
    private static void deleteDictionaryFiles(String dictName, File dictionaryDir) {
        File confFile = new File(dictionaryDir, dictName + ".conf");
        File tdbFile1 = new File(dictionaryDir, dictName + "_1.tdb");
        File tdbFile2 = new File(dictionaryDir, dictName + "_2.tdb");
        File tdbFile3 = new File(dictionaryDir, dictName + "_3.tdb");
        File jetFile = new File(dictionaryDir, "main_" + dictName + ".jet");
        confFile.delete();
        tdbFile1.delete();
        tdbFile2.delete();
        tdbFile3.delete();
        jetFile.delete();
    }

    /**
     * Counterpart of encryptFile: decrypts through a CipherInputStream, 8 bytes at a time, and
     * needs the same key string that was used to encrypt.
     */
    public static void decryptFile(String source_filename, String dest_filename, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        try (java.io.FileInputStream source = new java.io.FileInputStream(source_filename);
                java.io.FileOutputStream dest = new java.io.FileOutputStream(dest_filename)) {
            byte[] keybytes = makeAesKey(key);

            javax.crypto.spec.SecretKeySpec skeySpec = new javax.crypto.spec.SecretKeySpec(keybytes, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance( "AES" );
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);
            javax.crypto.CipherInputStream cis = new javax.crypto.CipherInputStream(source, cipher);

            int bufsize = 8;
            byte[] buffer = new byte[bufsize];
            int n = 0;
            while ((n = cis.read(buffer)) != -1) {
                dest.write(buffer, 0, n);
            }
            dest.flush();
            dest.close();
            cis.close();
        }
    }

    /**
     * Gets the number of available bytes in the filesystem holding the supplied path.
     * @return the available bytes, or -1 on failure.
     */
    public static long availableSpace(File path) {
        try {
            StatFs fs = new StatFs(path.getParent());
            // Four blocks are held back from the reported free count: 1000 free blocks of 4096
            // bytes give 996 × 4096 = 4,079,616 bytes. The filesystem is queried for path's
            // parent, so path itself need not exist yet.
            long blocks = fs.getAvailableBlocks() -4;
            return fs.getBlockSize() * blocks;
        } catch (Exception ex) {
            Log.e("FilesManipulator", "Could not get available space: " + ex);
            return -1;
        }
    }

    /**
     * mkdirs ensures the folder exists before listing. Only regular files whose name starts with
     * prefix are deleted, and subfolders are kept.
     */
    private static void deleteFilesWithPrefix(String prefix, File folder) {
        folder.mkdirs();
        File[] dbFiles = folder.listFiles();
        for (int i = 0; i < dbFiles.length; i++) {
            if ((dbFiles[i].isFile()) && (dbFiles[i].getName().startsWith(prefix))) {
                dbFiles[i].delete();
            }
        }
    }

    /**
     * 1 selects internal storage and 2 external; any other value leaves the current choice
     * unchanged.
     */
    public static void setStorageLocation(int storageType) {
        switch (storageType) {
            case 1:
                useExternalStorage = false;
                break;
                
            case 2:
                useExternalStorage = true;
                break;
        }
    }

    /**
     * Looks for main_<name>.jet using the name from LanguageMap.normalizeLocale first, then the
     * raw locale.toString(). For example, de_AT tries main_de_de.jet, then main_de_AT.jet, and the
     * method returns null when neither file exists.
     */
    public static String findMainDictionary(Context context, Locale locale) {
        String fileName = getDictionaryDirectory(context) 
                        + File.separator 
                        + "main_" 
                        + LanguageMap.normalizeLocale(locale.toString())
                        + ".jet";
        
        File f = new File(fileName);
        if ( !f.exists() ) {
            fileName = getDictionaryDirectory(context) 
                        + File.separator 
                        + "main_" 
                        + locale.toString()
                        + ".jet";
            f = new File(fileName);
            if ( !f.exists() ) {
                fileName = null;
            }
        }
        return fileName;
    }
}
