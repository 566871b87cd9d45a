/*
 * Resolves string settings by key, checking values set in code before values loaded from a
 * properties file, and returns an empty string when neither has the key. Subclasses supply logging
 * and error handling, which loadFile uses.
 */
package com.fenlerel.inputmethod.predictive;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public abstract class ConfigStore {
  // overrides programmatically set
  private final HashMap overrides = new HashMap();
  // overrides set in file
  private final Properties fileProperties = new Properties();

  public String getConstant(DbConstants dbVar) {
    return get(dbVar.toString());
  }

  public void putConstant(DbConstants dbVar, String val) {
    overrides.put(dbVar.toString(), val);
  }
  
  protected void loadFile(File configFile, String dbName) {
    // The database name is stored as an override first, so it wins over any TDB_NAME in the file;
    // a missing file loads nothing.
    putConstant(DbConstants.TDB_NAME, dbName);
    logMessage("config file: " + configFile);
    if (configFile.exists()) {
      try (InputStreamReader reader = new InputStreamReader(
            new FileInputStream(configFile), "utf8")) {
        fileProperties.load(reader);
      } catch (Exception e) {
        handleError(e);
      }
    }
  }
  abstract protected void logMessage(String msg);
  
  abstract protected void handleError(Exception ex);

  public String get(String key) {
    String retval = "";
    if (overrides.containsKey(key)) {
      retval = (String) overrides.get(key);
    } else if (fileProperties.containsKey(key)) {
      retval = fileProperties.getProperty(key);
    }
    // extra null safe
    if (retval == null) {
      retval = "";
    }
    return retval;
  }
}
