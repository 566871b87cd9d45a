/*
 * Shows every subtype of the input method as one list with an installed section and an available
 * section, and lets the user enable, download, update, retry, cancel, uninstall or re-layout
 * languages. onCreate builds a LanguageSelectItem per subtype and hands the installed and
 * available lists to SubtypeListView, whose SubtypeAdapter maps list positions to items and
 * renders them with ProgressItemView. onStart binds LanguageDownloadService; on connection
 * installed items get its messenger and query their download state, and a dictionary-info request
 * is sent if no unexpired infos were cached. MessageHandler's reply triggers applyDictInfos.
 * onPause writes the installed subtypes back as the enabled subtypes.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.inputmethod.compat.InputMethodInfoCustom;
import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;
import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService.DownloadState;
import com.fenlerel.inputmethod.predictive.DictionaryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LayoutDialogListener so the layout dialog opened from a row can hand back the subtype
 * with the chosen layout.
 */
public class InputMethodSubtypeSettingsActivity extends FragmentActivity implements
		LayoutDialog.LayoutDialogListener {

	public static final String TAG = InputMethodSubtypeSettingsActivity.class.getName();

	private SubtypeListView subtypeList;
	
	/**
	 * True when no unexpired dictionary infos existed at creation; checked on service connection
	 * to decide whether to ask the service for them.
	 */
	private boolean needsDictInfoRequest;

	/**
	 * Same list object as the adapter's installedList, so items the adapter moves in or out are
	 * seen here by onPause, onPrepareOptionsMenu and onLayoutSelected.
	 */
	private List installedItems;
	/**
	 * Items of both sections, kept so applyDictInfos can refresh languagePrefs on every item
	 * whichever section it is currently in.
	 */
	private List allItems;

	/**
	 * Positions are raw adapter positions, header rows included, and are resolved through
	 * SubtypeAdapter.getItemAt.
	 */
	public interface SubtypeActionListener extends LanguageSelectItem.DownloadStateListener {
		public void onItemToggled(int position);

		public void onUninstallClicked(int position);

		public void onRetryClicked(int position);

		public void onUpdateClicked(int position);
	}

	/**
	 * Acts as click listener, action listener for row buttons and download-state listener for
	 * items, so all row events funnel through this view.
	 */
	public static class SubtypeListView extends ListView implements AdapterView.OnItemClickListener,
			SubtypeActionListener {

		/**
		 * Null until the service connects and again after it disconnects; downloads of available
		 * items can only start while it is set.
		 */
		private Messenger serviceMessenger;
		
		public SubtypeListView(FragmentActivity context, List installedItems, List availableItems) {
			super(context);
			setAdapter(new SubtypeAdapter(context, this, installedItems, availableItems));
			setOnItemClickListener(this);
		}

		/**
		 * Reacts only to a real state change. When an item goes from COMPLETED to INSTALLING its
		 * version is raised to availableVersion, so getView's version < availableVersion check
		 * stops offering the update button.
		 */
		@Override
		public void onDownloadStateChanged(LanguageSelectItem item, DownloadState state) {
			if (item.getDownloadState() != state) {
				if (item.getDownloadState() == DownloadState.COMPLETED
						&& state == DownloadState.INSTALLING && item.languagePrefs != null) {
					item.languagePrefs.version = item.languagePrefs.availableVersion;
				}
				((SubtypeAdapter) getAdapter()).notifyDataSetInvalidated();
			}
		}
		
		/**
		 * On an installed row the enabled flag flips; on an available row a download is started
		 * and the item moves to the installed section and is enabled. Header positions give a null
		 * item and only refresh the list.
		 */
		@Override
		public void onItemToggled(int position) {
			SubtypeAdapter adapter = (SubtypeAdapter) getAdapter();
			LanguageSelectItem item = adapter.getItemAt(position);
			if (item != null) {
				if (adapter.isInstalledPosition(position)) {
					item.setEnabled(!item.isEnabled());
					item.updateStatusText();
				} else {
					// Set before the messenger check, so without a connection the row shows the
					// waiting state but stays in the available section.
					item.setDownloadState(DownloadState.WATING_SYNC);
					if (serviceMessenger == null) {
						Log.w(TAG, "Item clicked before the connection to the service was established");
					} else {
						item.setServiceMessenger(serviceMessenger);
						item.startLanguageDownload();
						// Schedules a state query after a delay of 1000 that reports back to this
						// view through onDownloadStateChanged.
						item.requestDownloadStateDelayed(this, 1000);
						adapter.setItemInstalled(item, true);
						item.setEnabled(true);
					}
				}
			}
			adapter.notifyDataSetInvalidated();
		}

		@Override
		public void onUninstallClicked(int position) {
			SubtypeAdapter adapter = (SubtypeAdapter) getAdapter();
			LanguageSelectItem item = adapter.getItemAt(position);
			item.cancelDownload();
		}

		@Override
		public void onRetryClicked(int position) {
			SubtypeAdapter adapter = (SubtypeAdapter) getAdapter();
			LanguageSelectItem item = adapter.getItemAt(position);
			item.startLanguageDownload();
			item.requestDownloadStateDelayed(this, 1000);
		}

		@Override
		public void onUpdateClicked(int position) {
			SubtypeAdapter adapter = (SubtypeAdapter) getAdapter();
			LanguageSelectItem item = adapter.getItemAt(position);
			item.startLanguageDownload();
			item.requestDownloadStateDelayed(this, 1000);
		}

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			this.onItemToggled(position);

		}

	}

	/**
	 * Flattens two sections under two header rows. With 2 installed and 3 available items, count
	 * is 7: position 0 is the installed header, 1–2 installed items, 3 the available header, 4–6
	 * available items.
	 */
	public static class SubtypeAdapter extends BaseAdapter {
		/**
		 * While true, rows show only the delete button; onBackPressed reads this field directly to
		 * leave the mode.
		 */
		private boolean uninstallMode = false;

		private final FragmentActivity activity;
		/**
		 * Holds the two header titles: index 0 for installed, index 1 for available.
		 */
		private final ArrayAdapter headerAdapter;
		private List installedList, availableList;
		private SubtypeActionListener actionListener;

		public SubtypeAdapter(FragmentActivity activity, SubtypeActionListener actionListener,
				List installedList, List availableList) {
			this.activity = activity;
			headerAdapter = new ArrayAdapter(activity, R.layout.list_header);
			Resources res = activity.getResources();
			headerAdapter.add(res.getString(R.string.installed_languages));
			headerAdapter.add(res.getString(R.string.available_languages));
			this.installedList = installedList;
			this.availableList = availableList;
			this.actionListener = actionListener;
		}

		public void setUninstallMode(boolean uninstallMode) {
			this.uninstallMode = uninstallMode;
			notifyDataSetChanged();
		}

		/**
		 * Moves the item between sections; an uninstalled item goes to the front of the available
		 * list and its download is cancelled. A move that finds the item not in the source list
		 * only logs, yet the downloadable flag and status text are still updated. Callers must
		 * refresh the list themselves; only the options menu is invalidated here, so the uninstall
		 * entry's enabled state is re-evaluated.
		 */
		public void setItemInstalled(LanguageSelectItem item, boolean installed) {
			if (installed) {
				if (availableList.remove(item)) {
					installedList.add(item);
				} else {
					Log.w(TAG, "Language " + item.getTitle() + "already installed");
				}
			} else {
				if (installedList.remove(item)) {
					availableList.add(0, item);
					item.cancelDownload();
				} else {
					Log.w(TAG, "Language " + item.getTitle() + "already uninstalled");
				}
			}
			android.support.v4.app.ActivityCompat.invalidateOptionsMenu(activity);
			item.setDownloadable(installed);
			item.updateStatusText();
		}

		/**
		 * With 2 installed items, position 4 becomes 3, which is not below 2, then 3 - (2 + 1) =
		 * 0, giving available item 0. Position 3 gives -1 and position 0 is skipped, so both
		 * headers return null.
		 */
		public LanguageSelectItem getItemAt(int position) {
			if (position > 0) {
				position--;
				if (position < installedList.size()) {
					return (LanguageSelectItem) installedList.get(position);
				} else {
					position -= installedList.size() + 1;
					if (position >= 0) {
						return (LanguageSelectItem) availableList.get(position);
					}
				}
			}
			return null;
		}

		/**
		 * True for the installed header and installed rows; the available header at
		 * installedList.size() + 1 and everything after give false.
		 */
		public boolean isInstalledPosition(int position) {
			return position < installedList.size() + 1;
		}

		@Override
		public int getCount() {
			// Both headers are counted even when their section is empty.
			return installedList.size() + 1 + 1 + availableList.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 for the two header positions, type 1 for item rows, matching getViewTypeCount
			// so recycled views come back per type.
			return (position == 0 || position == installedList.size() + 1) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ProgressItemView view;
			if (getItemViewType(position) == 0) {
				// A recycled view of another class is discarded so the header adapter inflates its
				// own.
				if (!(convertView instanceof TextView)) {
					convertView = null;
				}
				return headerAdapter.getView(position != 0 ? 1 : 0,
						convertView, parent);
			} else {
				view = null;
				if (convertView instanceof ProgressItemView) {
					view = (ProgressItemView) convertView;
				}
				if (view == null) {
					view = new ProgressItemView(activity);
				}

				final LanguageSelectItem item = getItemAt(position);
				view.setTitle(item.getTitle());
				view.setSubtitle(item.getStatusText());
				// The item's progress bar is moved into this row, so it appears in whichever row
				// currently shows the item.
				view.setProgressBar(item.getProgressBar());

				boolean installed = isInstalledPosition(position);
				// Available rows keep an invisible checkbox, so only installed rows can be toggled
				// from it.
				view.setCheckState(installed, item.isEnabled());

				if (installed) {
					DownloadState state = item.getDownloadState();
					// In-flight states offer only cancel; NO_DOWNLOAD offers the layout button
					// when the item has a special layout; COMPLETED adds update when version <
					// availableVersion; any other state offers retry. Uninstall mode overrides all
					// of these inside setButtonsVisible.
					switch (state) {
					case PENDING:
					case STARTED:
					case INSTALLING:
					case WATING_SYNC:
						view.setButtonsVisible(true, false, false, false, uninstallMode);
						break;
					case NO_DOWNLOAD:
						view.setButtonsVisible(false, false, item.hasSpecialLayout(), false,
								uninstallMode);
						break;
					case COMPLETED:
						boolean hasUpdate = false;
						if (item.languagePrefs != null) {
							if (item.languagePrefs.version < item.languagePrefs.availableVersion) {
								hasUpdate = true;
							}
						}
						view.setButtonsVisible(false, false, item.hasSpecialLayout(), hasUpdate,
								uninstallMode);
						break;
					default:
						view.setButtonsVisible(false, true, item.hasSpecialLayout(), false,
								uninstallMode);
						break;
					}
				} else {
					// Available rows never show buttons, not even delete in uninstall mode.
					view.setButtonsVisible(false, false, false, false, false);
				}

				// Listeners are re-attached on every bind because a recycled row may now show a
				// different position; each captures this call's position and item.
				view.cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						actionListener.onUninstallClicked(position);
					}
				});

				view.retryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						actionListener.onRetryClicked(position);
					}
				});

				view.layoutButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LayoutDialog dialogFragment = new LayoutDialog();
						dialogFragment.setSubtype(item.getSubtype());
						dialogFragment.show(activity.getSupportFragmentManager(), "layout");
					}
				});

				view.updateButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						actionListener.onUpdateClicked(position);
					}
				});

				// A focusable widget inside a list row stops ListView from delivering row clicks
				// to onItemClick.
				view.layoutButton.setFocusable(false);

				view.deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The item moves to the available section with its download cancelled.
						// Uninstall mode ends once at most one installed item remains, matching
						// the menu, which only enables uninstall with more than one.
						setItemInstalled(item, false);
						if (installedList.size() <= 1) {
							uninstallMode = false;
						}
						notifyDataSetInvalidated();
						// delete unused dictionaries
						List<String> usedLanguages = new ArrayList<String>();
						// Dictionaries are kept only for locale ids of the items still installed
						// after the removal.
						for (Object installedItem : installedList) {
							String langId = ((LanguageSelectItem) installedItem).getLocaleId();
							usedLanguages.add(langId);
						}
						DictionaryManager.removeUnlistedDictionaries(usedLanguages, activity);
					}
				});

				view.enabledCheckBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						actionListener.onItemToggled(position);

					}
				});

			}
			return view;
		}

	}

	/**
	 * Row view whose button and checkbox fields are read directly by SubtypeAdapter to attach
	 * listeners.
	 */
	public static class ProgressItemView extends LinearLayout {

		private TextView titleView;
		private TextView subtitleView;
		private FrameLayout progressWrap;
		private Button cancelButton, retryButton;
		private ImageButton layoutButton;
		private Button deleteButton;
		private Button updateButton;
		private CheckBox enabledCheckBox;
		private RelativeLayout rootView;

		public ProgressItemView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			// Inflated without a parent and then added with fill-parent layout params.
			rootView = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.subtype_settings_item, null);
			addView(rootView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			titleView = (TextView) rootView.findViewById(R.id.ssi_title);
			subtitleView = (TextView) rootView.findViewById(R.id.ssi_subtitle);
			progressWrap = (FrameLayout) rootView.findViewById(R.id.ssi_progress_wrap);
			cancelButton = (Button) rootView.findViewById(R.id.ssi_cancel);
			retryButton = (Button) rootView.findViewById(R.id.ssi_retry);
			layoutButton = (ImageButton) rootView.findViewById(R.id.ssi_layout);
			deleteButton = (Button) rootView.findViewById(R.id.ssi_delete);
			updateButton = (Button) rootView.findViewById(R.id.ssi_update);
			enabledCheckBox = (CheckBox) rootView.findViewById(R.id.ssi_enabled);
			// With every flag false and uninstall mode off, all buttons including delete start as
			// GONE.
			setButtonsVisible(false, false, false, false, false);
		}

		/**
		 * A view can have only one parent, so the bar is detached from any previous row before
		 * being added here. The subtitle is hidden while a bar is shown.
		 */
		public void setProgressBar(ProgressBar progressBar) {
			progressWrap.removeAllViews();
			if (progressBar != null) {
				ViewGroup parent = (ViewGroup) progressBar.getParent();
				if (parent != null) {
					parent.removeView(progressBar);
				}
				progressWrap.addView(progressBar);
			}
			subtitleView.setVisibility(progressBar == null ? View.VISIBLE : View.GONE);
		}

		/**
		 * Uninstall mode hides cancel, retry, layout and update and shows delete. Otherwise delete
		 * is INVISIBLE, keeping its space, when layout is shown without retry or update, and GONE
		 * in every other case; for example a COMPLETED item with a special layout and no update
		 * gets a visible layout button and an invisible delete.
		 */
		public void setButtonsVisible(boolean cancelButtonVisible, boolean retryButtonVisible,
				boolean layoutButtonsVisible, boolean updateButtonVisible, boolean uninstallMode) {
			cancelButtonVisible = cancelButtonVisible && !uninstallMode;
			retryButtonVisible = retryButtonVisible && !uninstallMode;
			layoutButtonsVisible = layoutButtonsVisible && !uninstallMode;
			updateButtonVisible = updateButtonVisible && !uninstallMode;

			cancelButton.setVisibility(cancelButtonVisible ? View.VISIBLE : View.GONE);
			retryButton.setVisibility(retryButtonVisible ? View.VISIBLE : View.GONE);
			layoutButton.setVisibility(layoutButtonsVisible ? View.VISIBLE : View.GONE);
			updateButton.setVisibility(updateButtonVisible ? View.VISIBLE : View.GONE);

			deleteButton
					.setVisibility(!uninstallMode ? ((layoutButtonsVisible && !retryButtonVisible
							&& !updateButtonVisible) ? View.INVISIBLE
							: View.GONE)
							: View.VISIBLE);
		}

		public void setSubtitle(String subtitle) {
			subtitleView.setText(subtitle);
		}

		public void setCheckState(boolean checkVisible, boolean checked) {
			// INVISIBLE rather than GONE keeps the space, so titles line up between both sections.
			enabledCheckBox.setVisibility(checkVisible ? View.VISIBLE : View.INVISIBLE);
			enabledCheckBox.setChecked(checked);
		}

		public void setTitle(String title) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Replaces the subtype on every installed item with the same locale. The list is not refreshed
	 * here, and the change is only persisted by onPause.
	 */
	@Override
	public void onLayoutSelected(DialogFragment dialog) {
		LayoutDialog layoutDialog = (LayoutDialog) dialog;
		InputMethodSubtypeCustom subtype = layoutDialog.getSubtype();
		for (Object item : installedItems) {
			LanguageSelectItem langItem = (LanguageSelectItem) item;
			if (langItem.getSubtype().getLocale().equals(subtype.getLocale())) {
				langItem.setSubtype(subtype);
			}
		}
	}


	@Override
	public void onBackPressed() {
		// If we are in uninstall mode, we just exit uninstall mode, even if the
		// options menu is not
		// visible. All other keys will be send to the default onBackPressed.
		SubtypeAdapter adapter = (SubtypeAdapter) subtypeList.getAdapter();
		if (adapter.uninstallMode) {
			adapter.setUninstallMode(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds the two sections from the input method's subtypes, matching enabled subtypes by
	 * locale only.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List availableList = new ArrayList();
		installedItems = new ArrayList();
		allItems = new ArrayList();

		// list all subtypes of this input method
		InputMethodInfoCustom imi = InputMethodSettings.getInputMethodInfo(this);
		int subtypeCount = imi.getSubtypeCount();
		List enabledSubtypes = InputMethodSettings.getEnabledSubtypes(this);
		DictionaryManager.DictionaryInfos dictionaryInfos = LanguageDownloadService.getDictInfosIfNotExpired(this);

		// If two enabled subtypes share a locale, the later one wins.
		Map<String, InputMethodSubtypeCustom> localeMap = new HashMap<String, InputMethodSubtypeCustom>();
		for (Object subtypeObject : enabledSubtypes) {
			InputMethodSubtypeCustom subtype = (InputMethodSubtypeCustom) subtypeObject;
			localeMap.put(subtype.getLocale(), subtype);
		}

		for (int i = 0; i < subtypeCount; ++i) {
			InputMethodSubtypeCustom subtype = imi.getSubtypeAt(i);

			// When a match exists, the enabled subtype, not the input method's, backs the item, so
			// its stored layout is kept.
			InputMethodSubtypeCustom enabledSubtype = localeMap.get(subtype.getLocale());
			LanguageSelectItem item;
			if (enabledSubtype == null) {
				item = new LanguageSelectItem(this, subtype);
				item.setDownloadable(false);
				item.updateStatusText();
				availableList.add(item);
			} else {
				item = new LanguageSelectItem(this, enabledSubtype);

				// we will assume that all the enabled languages have been
				// downloaded
				item.setDownloadState(DownloadState.NO_DOWNLOAD);
				item.setDownloadable(true);
				item.updateStatusText();
				installedItems.add(item);
			}
			allItems.add(item);

			// Without cached infos languagePrefs stays unset until applyDictInfos runs after the
			// service replies.
			if (dictionaryInfos != null) {
				item.languagePrefs = dictionaryInfos.dictInfos.get(item.getLocaleId());
			}
		}

		this.needsDictInfoRequest = dictionaryInfos == null;

		// The same installedItems list object is handed to the adapter, which mutates it.
		subtypeList = new SubtypeListView(this, installedItems, availableList);
		setContentView(subtypeList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.language_select, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		switch (item.getItemId()) {
		// Entering uninstall mode re-renders every row with only delete buttons.
		case R.id.menu_language_uninstall:
			SubtypeAdapter adapter = (SubtypeAdapter) subtypeList.getAdapter();
			adapter.setUninstallMode(true);
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}

	/**
	 * Saves every installed item's subtype in list order, whether or not its enabled flag is set.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		List installedInputMethodSubtypes = new ArrayList(installedItems.size());
		for (Object item : installedItems) {
			installedInputMethodSubtypes.add(((LanguageSelectItem) item).getSubtype());
		}
		InputMethodSettings.saveEnabledSubtypes(this, installedInputMethodSubtypes);

	}

	/**
	 * Re-run after setItemInstalled invalidates the menu, so uninstall is offered only while more
	 * than one language is installed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			MenuItem uninstallItem = menu.findItem(R.id.menu_language_uninstall);
			if (uninstallItem != null) {
				uninstallItem.setEnabled(installedItems != null && installedItems.size() > 1);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds in onStart and unbinds in onStop with the same connection object, so the binding spans
	 * the visible lifetime.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent service = new Intent(this, LanguageDownloadService.class);
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	/**
	 * Sent as replyTo so the service's answer reaches MessageHandler.
	 */
	private Messenger replyMessenger = new Messenger(new MessageHandler());

	@SuppressLint("HandlerLeak")
	private final class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only the reply to the dictionary info request is handled. Other messages are ignored.
			case LanguageDownloadService.RETRIEVE_DICTIONARIES_INFO:
				applyDictInfos();
				break;
			}
		}
	}
	
	

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only installed items get the messenger and a state query here; available items get
			// it when toggled.
			subtypeList.serviceMessenger = new Messenger(service);
			for (Object item : installedItems) {
				((LanguageSelectItem) item).setServiceMessenger(subtypeList.serviceMessenger);
				((LanguageSelectItem) item).requestDownloadState(subtypeList);
			}

			// The reply is not read for data; MessageHandler calls applyDictInfos, which re-reads
			// the cache through getDictInfosIfNotExpired.
			if (needsDictInfoRequest) {
				Message msg = Message.obtain();
				msg.what = LanguageDownloadService.RETRIEVE_DICTIONARIES_INFO;
				msg.replyTo = replyMessenger;
				try {
					subtypeList.serviceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "Failed to send message", e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the messenger makes later toggles of available items only log a warning.
			subtypeList.serviceMessenger = null;
			for (Object item : installedItems) {
				((LanguageSelectItem) item).setServiceMessenger(null);
			}
		}
	};

	/**
	 * Assigns dictionary prefs to every item by locale id and refreshes the list; if the cache is
	 * still missing or expired, nothing changes apart from an error log.
	 */
	private void applyDictInfos() {
		DictionaryManager.DictionaryInfos dictionaryInfos = LanguageDownloadService.getDictInfosIfNotExpired(this);
		if (dictionaryInfos != null) {
			for (Object item : allItems) {
				((LanguageSelectItem) item).languagePrefs = dictionaryInfos.dictInfos
						.get(((LanguageSelectItem) item).getLocaleId());
			}
			((SubtypeAdapter) subtypeList.getAdapter()).notifyDataSetInvalidated();
		} else {
			Log.e(TAG, "getDictInfosIfNotExpired returned null");
		}
	}
}
