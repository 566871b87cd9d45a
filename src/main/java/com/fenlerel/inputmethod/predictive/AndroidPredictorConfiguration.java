package com.fenlerel.inputmethod.predictive;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * This class is responsible for holding configuration values for the predictive dictionary.
 */
public class AndroidPredictorConfiguration extends ConfigStore {
	/**
	 * The main constructor
	 * 
	 * @param context
	 *            android context used to locate the dictionary directory
	 * @param locale
	 *            locale object representing the desired locale of the configuration
	 */
	public AndroidPredictorConfiguration(Context context, Locale locale) {
		// The configuration is read from <dir>/<language>.conf, and the unigram base path is the
		// same without the extension.
		String language = LanguageMap.normalizeLocale(locale.toString());
		String dictionaryDirectory = DictionaryManager.getDictionaryDirectory(context);

		String fileFullPath = dictionaryDirectory + File.separator + language + ".conf";
		String unigramFullPath = dictionaryDirectory + File.separator + language;
		loadFile(new File(fileFullPath), unigramFullPath);
	}

	@Override
	protected void handleError(Exception exception) {
		Log.e("AndroidPredictorConfiguration", "Couldn't read configuration!", exception);
	}

	@Override
	protected void logMessage(String message) {
		Log.d("AndroidPredictorConfiguration", message);
	}
}
