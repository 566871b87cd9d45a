/*
 * Callback contract reporting a language item's download state change, with its previous state.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

public interface DownloadStateReceiver {
    public void onDownloadStateChanged(LanguageSelectItem i,
                                       LanguageDownloadService.DownloadState oldState);
}
