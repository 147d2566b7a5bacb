/*
 * Shows the audio files of one folder in a list and lets the user walk between folders, play a
 * file, and delete, share or edit a selection. Folder changes go through setCurrentDirAsync, which
 * runs setCurrentDir on a new thread under dirLock. setCurrentDir updates the header text and tag
 * on the UI thread and hands the path to the FileListAdapter. The adapter calls back through an
 * OnBrowserActionListener to open subfolders, report selection changes and hide the loading bar.
 * Long presses start an action mode whose menu items are kept in fields and toggled as the
 * selection changes, while the PlaybackControls methods forward to the adapter's media player.
 */
package net.valbenor.sounds.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import audio.FileUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import app.list.FileListAdapter;
import app.list.FileListAdapter2;

import net.valbenor.sounds.R;
import net.valbenor.sounds.SoundsApplication;
import net.valbenor.sounds.views.PlayerController;
import net.valbenor.sounds.views.SoundEditor;

import app.sounds.Analytics;

import editor.EditorHost;
import playback.PlaybackControls;

import storage.AudioFileInfo;

/**
 * The host activity must implement OnReadyListener, because onAttach casts to it. A
 * PlayerController must be set through setPlayerController before playback starts, since the
 * player callbacks built in onCreateView call it directly.
 */
public class BrowserFragment extends Fragment implements PlaybackControls, PlayerController.PlayerListener {

	/**
	 * Used both by the owner, through setBrowserListener, and by the FileListAdapter. The adapter
	 * gets an inner implementation from onCreateView that forwards open and select events to the
	 * owner and handles folder, clear and selection events itself.
	 */
	public interface OnBrowserActionListener {
		void onUriOpened(Uri uri);
		void onPathSelected(String path);
		void onDirectoryChanged(String path);
		void onDirectoryCleared();
		void onSelectionChanged();
		void onRenameRequested(Uri uri);
	}

	/**
	 * Called from onStart, but only on the start that follows a fresh onCreateView.
	 */
	public interface OnReadyListener {
		void onReady();
	}

	OnBrowserActionListener browserListener = null;
	View rootView = null;
	private static BrowserFragment instance;
	private ProgressBar loadingBar = null;
	private TextView currentDirView;
	/**
	 * True until the first onHiddenChanged call, so that first call never triggers a reload.
	 */
	private boolean skipNextShow = true;
	private ListView listView;
	/**
	 * Set by onCreateView and cleared by the next onResume, so the first resume after a view is
	 * built does not reload the folder; onStart reads it to decide whether to call host.onReady.
	 */
	private boolean viewCreated = false;
	protected ArrayList<File> soundFiles;
	protected String[] selectedPaths;
	private String initialDir;
	private String currentPath;
	protected FileListAdapter soundAdapter;
	/**
	 * True while a background load holds dirLock; onResume and onHiddenChanged read it so they do
	 * not queue a second load.
	 */
	private boolean loadingDir = false;
	/**
	 * Serialises the setCurrentDir calls made by the threads of setCurrentDirAsync, so two loads
	 * never run at once.
	 */
	private Object dirLock = new Object();
	private ActionMode actionMode;
	private MenuItem editMenuItem = null;
	private MenuItem deleteMenuItem = null;
	private MenuItem shareMenuItem = null;
	private MenuItem renameMenuItem = null;
	private MenuItem loopMenuItem = null;
	private PlayerController playerController = null;
	ArrayList sounds = new ArrayList<AudioFileInfo>();
	OnReadyListener host = null;

	/**
	 * Menu for the multi-select action mode. onPrepareActionMode keeps the menu items in fields so
	 * onSelectionChanged can show or hide them later. Clicking any item runs handleMenuItem and
	 * then ends the mode.
	 */
	private ActionMode.Callback actionCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			handleMenuItem(item);
			mode.finish();
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_selected_sound_browser, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			finishActionMode();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			editMenuItem = menu.findItem(R.id.menu_edit_sound);
			loopMenuItem = menu.findItem(R.id.menu_loop_play);
			renameMenuItem = menu.findItem(R.id.menu_rename_sound);
			deleteMenuItem = menu.findItem(R.id.menu_delete_sound);
			shareMenuItem = menu.findItem(R.id.menu_share_sound);
			// With several files selected, share and edit would act on just one file, so they
			// start hidden.
			if(soundAdapter.getSelectedFiles().size() > 1) {
				shareMenuItem.setVisible(false);
				editMenuItem.setVisible(false);
			}

			// The share icon is a drawable resource, so it is wrapped and tinted white; the delete
			// and edit icons are font icons coloured through a colour resource.
			Drawable shareIcon = AppCompatResources.getDrawable(getContext(),R.drawable.share);
			Drawable wrappedDrawable = DrawableCompat.wrap(shareIcon);
			DrawableCompat.setTint(wrappedDrawable, Color.WHITE);

			shareMenuItem.setIcon(wrappedDrawable);
			deleteMenuItem.setIcon(
					new IconDrawable(getActivity(), FontAwesomeIcons.fa_trash_o).colorRes(R.color.white_actionbar)
							.actionBarSize());
			editMenuItem.setIcon(
					new IconDrawable(getActivity(), FontAwesomeIcons.fa_pencil).colorRes(R.color.white_actionbar)
							.actionBarSize());

			return true;
		}
	};


	/**
	 * Moves to FileUtils.parentDir(dir), not to dir itself; if that throws, the error is reported
	 * and an empty path is loaded instead. Any open action mode is closed, because the selection
	 * belongs to the folder being left.
	 */
	private void navigateTo(String dir) {
		String path;
		try {
			path = FileUtils.parentDir(dir);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("exception", "path: "+ dir);
			FirebaseCrashlytics.getInstance().recordException(e);
			path = "";
		}
		setCurrentDirAsync(path);

		// Leave selection mode
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}

	}

	/**
	 * Decides whether currentDir is the highest folder the user may reach. On Android 11 and later
	 * that is the path of the last granted URI from SoundsApplication, and with no URI every path
	 * counts as top. Earlier versions compare the external storage root, case-insensitively, with
	 * the formatted path. Null input and any exception also give true, so callers stay put rather
	 * than go up.
	 */
	private boolean isTopPath(String currentDir) {

		try {

			if (currentDir == null) {
				FirebaseCrashlytics.getInstance().recordException(new Exception("is_top_path null"));
				return true;
			}

			if (SoundsApplication.isAndroid11OrLater()) {
				if (SoundsApplication.getLastUri() == null) return true;
				return FileUtils.uriToPath(SoundsApplication.getLastUri()).equals(currentDir);
			} else {
				return Environment.getExternalStorageDirectory().getPath()
						.equalsIgnoreCase(FileUtils.formatPath(currentDir, true));
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("exception_is_top_path", currentDir);
			FirebaseCrashlytics.getInstance().setCustomKey("exception_is_top_permission", SoundsApplication.getLastUri() != null ? SoundsApplication.getLastUri().toString() : "null");
			FirebaseCrashlytics.getInstance().recordException(e);
			return true;
		}
	}

	/**
	 * Also stores the new fragment in the static instance field, replacing any earlier one.
	 */
	public static BrowserFragment newInstance() {
		BrowserFragment fragment = new BrowserFragment();
		instance = fragment;
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Builds a SoundEditor on itemUri with an empty second argument. When the editor reports a
	 * save with a non-null URI, that URI goes to the owner's onPathSelected; a null result or a
	 * close does nothing here.
	 */
	private void openRenameDialog(Uri itemUri) {
		SoundEditor soundEditor = new SoundEditor(itemUri.toString(), "", false, "browser",
				this.getActivity(), new EditorHost.EditorListener() {
					@Override
					public void onEditorSaved(final String soundUri, EditorHost host) {
						if (soundUri == null) {
							return;
						}

						OnBrowserActionListener listener = browserListener;
						if (listener != null) {
							listener.onPathSelected(soundUri);
						}
						return;
					}

					@Override
					public void onEditorClosed(EditorHost host) {
					}
				});
	}

	/**
	 * Greys out the selected rows at once, then deletes on a worker thread so file I/O stays off
	 * the UI thread. Each entry that is null, invalid or not deletable is reported to Crashlytics
	 * and skipped, and the loop goes on with the rest.
	 */
	public void deleteSelectedSounds() {
		soundAdapter.applyDisabledToSelected(true);
		final ArrayList<AudioFileInfo> files = soundAdapter.getSelectedFiles();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int sound_i = 0;
				for (sound_i=0; sound_i < files.size(); sound_i++) {
					AudioFileInfo sound = files.get(sound_i);
					if (sound != null && sound.isValid() && sound.canDelete()) {
						sound.delete();
						Analytics.reportSoundDeletedFromBrowser(sound.getUri().getPath(), getContext());
					}
					else {
						FirebaseCrashlytics.getInstance().setCustomKey("exception", "sound_i: "+ sound_i + " out of: "+ soundAdapter.getCount() +" null sound selected!!!");
						FirebaseCrashlytics.getInstance().recordException(new Exception("Cant delete sound"));
					}
				}
			}
		});
		thread.start();
	}

	public ActionMode getActionMode() {
		return actionMode;
	}

	/**
	 * Returns true when the press was consumed. Stopping audio that is playing comes first.
	 * Otherwise, if the header tag holds a folder below the top, the fragment goes to the parent
	 * of currentPath. It returns false only at the top folder, so the caller can handle the press,
	 * and true when the header view or its tag is not set yet.
	 */
	public boolean handleBackPress() {
		if (soundAdapter.getMediaPlayer().isPlaying()) {
			soundAdapter.getMediaPlayer().stop();
			return true;
		}

		if (currentDirView != null && currentDirView.getTag() != null) {
			if (!isTopPath(currentDirView.getTag().toString())) {
				navigateTo(currentPath);
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Acts on the current selection; an empty or null selection is reported and ignored.
	 */
	public void handleMenuItem(MenuItem item) {

		ArrayList<AudioFileInfo> selected = soundAdapter.getSelectedFiles();
		if (selected == null || selected.size() < 1) {
			FirebaseCrashlytics.getInstance().setCustomKey("exception", (selected != null ? (Object) selected.size() : "null") +" item.getItemId: "+ item.getItemId() +" nFilteredsounds: "+ soundAdapter.getCount()) ;
			FirebaseCrashlytics.getInstance().recordException(new Exception("No selected sounds. "));
			return;
		}

		switch (item.getItemId()) {

			case R.id.menu_delete_sound:
				deleteSelectedSounds();
				break;

			// Editing needs exactly one file; with several selected, the case is reported and
			// nothing opens.
			case R.id.menu_edit_sound:
				if (selected.size() == 1) {
					AudioFileInfo selectedFile = selected.get(0);
					Uri uri;
					if (SoundsApplication.isAndroid11OrLater()) {
						uri = selectedFile.getUri();
					} else {
						uri = Uri.parse("file://" + selectedFile.getUri().getPath().replaceAll(" ", "%20").replaceAll("\\?", "%3F").replaceAll("!", "%21"));
					}
					openRenameDialog(uri);
				} else {
					FirebaseCrashlytics.getInstance().recordException(new Exception("Danger: Renaming 0 files"));
				}
				break;

			case R.id.menu_share_sound:
				// Share always uses the first selected file, since the menu hides share when more
				// than one file is selected.
				AudioFileInfo selectedFile = selected.get(0);
				Uri uri;
				if (SoundsApplication.isAndroid11OrLater()) {
					uri = selectedFile.getUri();
				} else {
					uri = Uri.parse("file://" + selectedFile.getUri().getPath().replaceAll(" ", "%20").replaceAll("\\?", "%3F").replaceAll("!", "%21"));
				}
				String extension = uri.getPath().contains(".") ? uri.getPath().substring(uri.getPath().lastIndexOf('.'), uri.getPath().length()) : "";
				String contentType = "audio/*";
				if(extension.equals(".mp3")) contentType = "audio/mpeg";

				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_STREAM, uri);
				i.setType(contentType);
				startActivity(Intent.createChooser(i,getResources().getText(R.string.sharingSoundString)));

				Analytics.logSoundSharedFromBrowser(getContext());
				break;
		}
	}

	/**
	 * Clears the adapter selection and ends the action mode. It also runs as the action mode's
	 * destroy callback, so a mode closed by the system clears the selection too.
	 */
	public void finishActionMode() {
		if(soundAdapter != null) soundAdapter.clearSelection();
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	public void setCurrentDirAsync(final String path) {
		// The requested folder is the current one from now on, so a reload asked for before this
		// load runs (onResume, onHiddenChanged) loads it and not the folder shown before.
		currentPath = path;
		// The load runs on a new thread. dirLock makes concurrent requests wait and run one after
		// another, and loadingDir is reset even when setCurrentDir throws.
		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (dirLock) {
						loadingDir = true;
						setCurrentDir(path);
						loadingDir = false;
					}
				} catch (Exception e) {
					loadingDir = false;
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		});
		loadThread.start();
	}

	/**
	 * Last path handed to setCurrentDir. A repeat request for the same path is dropped until
	 * onDirectoryCleared resets this to null.
	 */
	private String lastDir = null;

	/**
	 * Called from setCurrentDirAsync's worker thread but also handles the UI thread. It logs every
	 * call, drops a request equal to lastDir, and returns without loading when path is exactly the
	 * external storage root. Otherwise it writes the URL-decoded display form of the path to the
	 * header text and the other formatted form to its tag, which isTopPath and the header click
	 * read. It then shows the loading bar and asks the adapter to open the folder.
	 */
	public void setCurrentDir(final String path) {

		Analytics.logEvent("browser_setcurrentdir", getContext());

		if (lastDir != null && lastDir.equals(path)) {
			return;
		}

		lastDir = path;

		if ((Environment.getExternalStorageDirectory().getPath()).equals(path)) {
			return;
		}

		currentDirView = getView().findViewById(R.id.currentdir);
		if (currentDirView != null) {
			// Views may only be touched on the main thread, so off it the same updates are posted
			// with runOnUiThread. The adapter load below starts without waiting for them.
			if(Looper.myLooper() == Looper.getMainLooper()) {
				try {
					currentDirView.setText(URLDecoder.decode(FileUtils.formatPath(path, false), "UTF-8"));
					currentDirView.setTag(URLDecoder.decode(FileUtils.formatPath(path, true), "UTF-8"));
					loadingBar.setVisibility(View.VISIBLE);
				} catch (UnsupportedEncodingException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							currentDirView.setText(URLDecoder.decode(FileUtils.formatPath(path, false), "UTF-8"));
							currentDirView.setTag(URLDecoder.decode(FileUtils.formatPath(path, true), "UTF-8"));
							loadingBar.setVisibility(View.VISIBLE);
						} catch (UnsupportedEncodingException e) {
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
				});
			}

			// The adapter load runs only when the currentdir view exists.
			currentPath = path;
			soundAdapter.openDirectory(path);
		}
	}

	public void setBrowserListener(OnBrowserActionListener listener) {
		this.browserListener = listener;
	}

	/**
	 * Sets the folder the browser starts from and loads it in the background.
	 */
	public void setRootFolder(String path) {
		initialDir = path;
		setCurrentDirAsync(path);
	}

	public void setPlayerController(PlayerController playerController) {
		this.playerController = playerController;
	}

	/**
	 * Switches the list's empty view to a second list filled with the sample entries in sounds,
	 * hiding the plain empty view and the loading bar; updateEmptyView switches back. Does nothing
	 * before onCreateView has built rootView.
	 */
	public void refreshEmptyAdapter() {
		if (rootView == null) {
			return;
		}
		View emptyView = rootView.findViewById(R.id.empty);
		ListView listViewEmpty = rootView.findViewById(R.id.file_items_listview_empty);
		emptyView.setVisibility(View.GONE);

		listViewEmpty.setAdapter(new FileListAdapter2(getActivity(), sounds));
		loadingBar.setVisibility(View.GONE);
		listView.setEmptyView(listViewEmpty);
	}

	/**
	 * Makes the plain empty view the list's empty view and hides the sample list. onCreateView
	 * calls this, so it is the starting state.
	 */
	public void updateEmptyView() {
		if (rootView == null) {
			return;
		}
		View emptyView = rootView.findViewById(R.id.empty);
		View listViewEmpty = rootView.findViewById(R.id.file_items_listview_empty);
		listViewEmpty.setVisibility(View.GONE);

		listView.setEmptyView(emptyView);
	}

	@Override
	public void onBackupRequested() {

	}

	/**
	 * Checks for a missing adapter or player first, so it can be called before onCreateView.
	 */
	public void pausePlayback() {
		if (soundAdapter != null && soundAdapter.getMediaPlayer() != null) {
			soundAdapter.getMediaPlayer().stop();
		}
	}

	/**
	 * The PlaybackControls methods from here on forward straight to the adapter's media player, so
	 * they need onCreateView to have built soundAdapter.
	 */
	@Override
	public boolean seekTo(int i) {
		return soundAdapter.getMediaPlayer().seekPercent(i);
	}

	@Override
	public float getPitchLevel(float pitch) {
		return soundAdapter.getMediaPlayer().tryPitch(pitch);
	}

	@Override
	public void setPitchLevel(float v) {
		soundAdapter.getMediaPlayer().setPitch(v);
	}

	@Override
	public boolean stop() {
		soundAdapter.getMediaPlayer().stop();
		return true;
	}

	@Override
	public int seekBySeconds(int i) {
		return soundAdapter.getMediaPlayer().seekBySeconds(i);
	}

	@Override
	public void setPlaybackSpeed(float v) {
		soundAdapter.getMediaPlayer().setSpeed(v);
	}

	@Override
	public boolean pause() {
		return soundAdapter.getMediaPlayer().pause();
	}

	@Override
	public float getPlaybackSpeedLevel(float v) {
		return soundAdapter.getMediaPlayer().trySpeed(v);
	}

	@Override
	public boolean resume() {
		return soundAdapter.getMediaPlayer().resume();
	}

	/**
	 * The host activity must implement OnReadyListener; any other context makes this cast throw
	 * ClassCastException.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		this.host = (OnReadyListener) context;
	}

	/**
	 * Builds the list and adapter, resets currentPath and initialDir to the default folder, and
	 * wires the adapter's callbacks. Folder changes load through setCurrentDirAsync, clears reset
	 * lastDir so the same folder can load again, and player events drive playerController. No
	 * folder load starts here, and the first onResume after this skips its reload too.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewCreated = true;
		rootView = inflater.inflate(R.layout.fragment_browser, container, false);

		this.soundFiles = new ArrayList<File>();
		this.currentPath = this.initialDir = FileUtils.getDefaultDirectory(getActivity());

		this.soundAdapter = new FileListAdapter(getActivity(), new ArrayList<AudioFileInfo>(), new OnBrowserActionListener() {

			@Override
			public void onUriOpened(Uri path) {
				if (BrowserFragment.this.browserListener != null) {
					browserListener.onUriOpened(path);
				}
			}

			@Override
			public void onPathSelected(String path) {
				if (BrowserFragment.this.browserListener != null) {
					browserListener.onPathSelected(path);
				}
			}

			@Override
			public void onDirectoryChanged(String name) {
				setCurrentDirAsync(name);
			}

			@Override
			public void onDirectoryCleared() {
				lastDir = null;
				loadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onSelectionChanged() {
				// Shows and hides action items by selection size. None closes the action mode and
				// forgets the items; one shows share, edit and delete; more than one keeps only
				// delete. Loop and rename stay hidden in every case. The items are null until
				// onPrepareActionMode has run, hence the checks.
				int selected_size = BrowserFragment.this.soundAdapter.getSelectedFiles().size();

				if (selected_size == 0) {
					if (actionMode != null) {
						actionMode.finish();
						actionMode = null;
					}

					deleteMenuItem = null;
					shareMenuItem = null;
					editMenuItem = null;
				} else if (selected_size == 1) {
					if (shareMenuItem != null) {
						shareMenuItem.setVisible(true);
					}
					if (editMenuItem != null) {
						editMenuItem.setVisible(true);
					}
					if (deleteMenuItem != null) {
						deleteMenuItem.setVisible(true);
					}
				} else if (selected_size > 1){
					if (deleteMenuItem != null) {
						deleteMenuItem.setVisible(true);
					}
					if (shareMenuItem != null) {
						shareMenuItem.setVisible(false);
					}
					if (editMenuItem != null) {
						editMenuItem.setVisible(false);
					}
				}

				if (loopMenuItem != null) {
					loopMenuItem.setVisible(false);
				}
				if (renameMenuItem != null) {
					renameMenuItem.setVisible(false);
				}

				onDestroyOptionsMenu();
			}

			@Override
			public void onRenameRequested(Uri itemUri) {
				openRenameDialog(itemUri);
			}
		}, new PlayerController.PlayerCallback() {
			@Override
			public boolean onProgress(int i) {
				playerController.setSeekPosition(i);
				return true;
			}

			@Override
			public boolean onPlaybackStopped() {
				playerController.hide();
				return true;
			}

			@Override
			public boolean onPlaybackStarted() {
				playerController.showPlaying();
				return true;
			}
		});

		this.listView = rootView.findViewById(R.id.file_items_listview);
		this.listView.setAdapter(this.soundAdapter);

		loadingBar = rootView.findViewById(R.id.browser_loading);

		// A long press starts the action mode when none is open and adds the pressed row to the
		// selection.
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (actionMode != null) {
					if (soundAdapter.getSelectedFiles().size() == 0) {
						getActivity().startActionMode(BrowserFragment.this.actionCallback);
					}
				} else {
					actionMode = BrowserFragment.this.getActivity().startActionMode(BrowserFragment.this.actionCallback);
				}

				soundAdapter.select(position, view);
				view.setActivated(true);
				return true;
			}
		});


		LinearLayout currentHeader = rootView.findViewById(R.id.browser_header);
		// Tapping the header goes to the parent of the folder stored in the header's tag, unless
		// that folder is the top one.
		currentHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentDirView != null) {
					String dir = currentDirView.getTag().toString();
					if (!BrowserFragment.this.isTopPath(dir)) {
						BrowserFragment.this.navigateTo(dir);
					}
				}
			}
		});

		selectedPaths = new String[0];

		updateEmptyView();

		// Sample entries shown in the empty-state list built by refreshEmptyAdapter, listed once
		// however often the view is made.
		sounds.clear();
		sounds.add(new AudioFileInfo("PTT-20220215-WA0000.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220215-WA0003.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220216-WA0002.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220217-WA0001.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220217-WA0002.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220218-WA0001.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220218-WA0002.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220219-WA0003.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220220-WA0001.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220220-WA0002.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220220-WA0003.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220221-WA0002.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220221-WA0003.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220221-WA0004.opus", false));
		sounds.add(new AudioFileInfo("PTT-20220221-WA0005.opus", false));

		Analytics.logEvent("BrowserFragment_onCreateView_end", getContext());
		return rootView;
	}

	/**
	 * Hiding ends any selection. Showing again reloads currentPath unless a load is running or
	 * this is the first call, which skipNextShow absorbs.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			finishActionMode();
		}

		if (!skipNextShow && !hidden && !loadingDir) {
			setCurrentDirAsync(currentPath);
		}

		skipNextShow = false;
	}

	/**
	 * Reloads the folder on every resume except the first one after onCreateView, and not while a
	 * load is running.
	 */
	@Override
	public void onResume() {
		Analytics.logEvent("BrowserFragment_onResume", getContext());
		if (viewCreated) {
			viewCreated = false;
		} else if (!this.loadingDir){
			setCurrentDirAsync(currentPath);
		}


		super.onResume();
	}

	/**
	 * host.onReady runs only while viewCreated is still set, that is, before the first onResume
	 * after the view was built.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (viewCreated) {
			host.onReady();
		}
	}
}
