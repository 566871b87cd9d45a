package com.fenlerel.inputmethod.predictive;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Owns one SQLite file. isOpen becomes true only after a successful open, and subclasses check it
 * before every query.
 */
public abstract class AbstractDatabase {
	protected SQLiteDatabase database = null;
	private File dbFile;
	protected boolean isOpen = false;

	protected AbstractDatabase(Context context) {
		resolveDatabasePath(context);
	}

	/**
	 * With isZip, the archive is unpacked into its own folder and UserDB.db there is opened
	 * read-only. If unpacking fails, the store stays closed, still pointing at that file.
	 */
	protected AbstractDatabase(File path, boolean isZip) {
		// If is archive, decompress it
		if (isZip) {
			// Point to an uncompressed database file
			dbFile = new File(path.getParentFile(), "UserDB.db");
			// Do the decompression
			if (decompressArchive(path)) {
				// Try to open it.
				openDatabase(true);
			}
		} else {
			// The path is self contained
			dbFile = path;
			// Try to open it.
			openDatabase(true);
		}
	}

	private void resolveDatabasePath(Context context) {
		dbFile = context.getDatabasePath("UserDB.db");
		openDatabase(false);
	}

	protected abstract void createTables();

	/**
	 * Read-only mode opens an existing file without creating tables. Writable mode creates the
	 * folder and file, then ensures the tables.
	 */
	private void openDatabase(boolean readOnly) {
		if (readOnly) {
			try {
				database = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READONLY);
				isOpen = true;
			} catch (Exception ex) {
				Log.e("ADBconnector", "Can't open language model: " + ex);
			}
		} else {
			try {
				// Create dictionary folders
				File dir = new File(dbFile.getParent());
				dir.mkdirs();

				// Try to open the database
				database = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
				createTables();
				isOpen = true;
			} catch (Exception ex) {
				Log.e("ADBconnector", "Can't open language model: " + ex);
			}
		}
	}

	private boolean decompressArchive(File unzipFile) {
		boolean ans = true;
		ZipInputStream inputStream = null;
		final int BUFFER = 2048;

		// Try to open the file for unzip
		try {
			// Get standard InputStream from file
			FileInputStream in = new FileInputStream(unzipFile);

			// Wrap it with ZipInputStream
			inputStream = new ZipInputStream(in);

			// Read and copy all items for it
			ZipEntry zEntry = null;
			int count;
			byte data[] = new byte[BUFFER];
			while ((zEntry = inputStream.getNextEntry()) != null) {
				// Target stream
				File targetFile = new File(unzipFile.getParentFile(), zEntry.getName());
				// Entries whose canonical path leaves the parent folder, such as "../x", abort the
				// extraction and make it return false. Files already written stay.
				if (!isInsideFolder(unzipFile.getParentFile(), targetFile)) {
					throw new IOException("Archive entry outside of target folder: " + zEntry.getName());
				}
				FileOutputStream outdata = null;
				try {
					outdata = new FileOutputStream(targetFile);
					// read returns -1 at the end of the current entry, so each file gets only its
					// entry's bytes.
					while ((count = inputStream.read(data)) > 0) {
						outdata.write(data, 0, count);
					}
				} finally {
					// Close it
					if (outdata != null) {
						outdata.close();
					}
				}
			}
		} catch (IOException e) {
			Log.e("ADBconnector", "Failed decompress");
			ans = false;
		} finally {
			// Try to close the input stream
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ans;
	}

	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = (folder != null ? folder : new File("")).getCanonicalPath();
		// The trailing separator stops "/data/db" from accepting "/data/dbx/file".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	private void closeDatabase() {
		// Close it if it is relevant
		if (database != null) {
			database.close();
		}
		isOpen = false;
	}

	/**
	 * Deletes every file whose name starts with the database name, companion files included. A
	 * fresh writable database is reopened only when context is given.
	 */
	public void deleteDatabaseFiles(Context context) {
		// Close db if needed
		closeDatabase();

		// Get db name and folder
		File dbFolder = new File(dbFile.getParent());
		final String dbName = dbFile.getName();

		// Find all files starting with the name of db and delete it
		File dbFiles[] = dbFolder.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.getName().startsWith(dbName);
			}
		});
		for (File file : dbFiles) {
			file.delete();
		}

		// Try to reopen the db
		if (context != null) {
			resolveDatabasePath(context);
		}
	}

	public void close() {
		closeDatabase();
	}

	/**
	 * Closes the database so its files can be copied, then zips every file starting with its name
	 * into a temp file in the cache folder. On IOException it returns null and the database stays
	 * closed. On success it reopens writable at the context path.
	 */
	public File backupToZip(Context context, String zipFilePrefix) {
		// Close db if needed
		closeDatabase();

		File destination = null;

		// Get db name and folder
		File dbFolder = new File(dbFile.getParent());
		// Find all files starting with the name of db
		final String dbName = dbFile.getName();
		FileFilter fileFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.getName().startsWith(dbName);
			}
		};

		// Open more files to work with
		try {
			// The destination
			destination = File.createTempFile(zipFilePrefix, ".zip", context.getCacheDir());

			// Output streams
			FileOutputStream dest = new FileOutputStream(destination);
			ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));

			// Some constants
			int BUFFER = 1024;
			byte data[] = new byte[BUFFER];

			// Zip all db files to temporary file; the streams are closed on failure too.
			try {
				for (File file : dbFolder.listFiles(fileFilter)) {
					ZipEntry entry = new ZipEntry(file.getName());
					zipOut.putNextEntry(entry);
					FileInputStream fi = new FileInputStream(file);
					try {
						int count;
						while ((count = fi.read(data)) > 0) {
							zipOut.write(data, 0, count);
						}
					} finally {
						fi.close();
					}
					zipOut.closeEntry();
				}
				zipOut.flush();
			} finally {
				zipOut.close();
			}
		} catch (IOException e) {
			Log.e("ADBconnector", "IOException while creating backup", e);
			return null;
		}

		// Reopen db file
		resolveDatabasePath(context);

		return destination;
	}
}
