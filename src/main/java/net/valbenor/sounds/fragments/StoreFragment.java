/*
 * Lists the sounds read from SoundsFileSystem in a GridView through a SoundListAdapter, with
 * multi-selection driven by a contextual action mode and playback controls forwarded to the
 * adapter's player. onCreateView builds the grid and onActivityCreated then creates the adapter
 * and attaches it, so most public methods dereference adapter or gridView and need both steps done
 * first. Action-menu picks are passed to the host activity, which onAttach requires to be a
 * SoundsListListener. The player's progress, start and stop callbacks drive the PlayerController
 * given through setPlayerController, so that controller has to be set before any sound plays.
 */
package net.valbenor.sounds.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

import net.valbenor.sounds.R;
import net.valbenor.sounds.utils.SoundView;
import net.valbenor.sounds.utils.SoundsFileSystem;
import net.valbenor.sounds.views.PlayerController;

import playback.PlaybackControls;

import app.list.SoundListAdapter;

import model.SoundItem;

public class StoreFragment extends Fragment implements SoundListAdapter.SelectionListener, PlaybackControls, PlayerController.PlayerListener {
    private static StoreFragment instance;
    private GridView gridView;
    private List<SoundItem> sounds;
    private SoundListAdapter adapter;
    private SoundsFileSystem soundsFileSystem;
    private SoundsListListener soundsListener;
    private ActionMode actionMode;
    /**
     * Raw screen coordinates of the latest ACTION_DOWN, compared with the ACTION_UP position to
     * spot a short tap.
     */
    float touchStartX, touchStartY;

    /**
     * Null until onPrepareActionMode caches them; onSoundClicked then toggles their visibility as
     * the selection changes.
     */
    private MenuItem editItem = null;
    private MenuItem shareItem = null;
    private MenuItem renameItem = null;
    private MenuItem deleteItem = null;
    private MenuItem loopItem = null;
    private PlayerController playerController = null;

    /**
     * The tolerance is a percentage of us, not of the screen: us=200, percent=10 gives a limit of
     * 20, so them=215 (difference 15) counts as near. A start coordinate of 0 gives a limit of 0,
     * so nothing is near.
     */
    private boolean isNear(float us, float them, float percent)
    {
        return Math.abs(us - them) < ((percent / 100) * us);
    }

    /**
     * Creates a new fragment on every call, replaces the static reference and gives it an empty
     * arguments bundle.
     */
    public static StoreFragment getInstance() {
        instance = new StoreFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Clears both the grid's text filter and the adapter's filter, by filtering on an empty query.
     */
    public void clearFilter(){
        gridView.clearTextFilter();
        adapter.getFilter().filter("");
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public int getAdapterCount(){
        if(adapter != null)
            return adapter.getCount();
        return 0;
    }

    /**
     * Returns 0 before the grid exists.
     */
    public int getScrollPosition(){
        if(gridView == null)
            return 0;

        return gridView.getScrollY();
    }

    public ArrayList<SoundItem> getSelectedSounds() {
        return adapter.getSelectedSounds();
    }

    public int getSelectedCount() {
        return adapter.getSelectedCount();
    }

    /**
     * Returns the first item whose name matches regardless of case, or null if none does.
     */
    public SoundItem findSoundByName(String soundName){
        for(int i=0; i< adapter.getCount(); i++){
            SoundItem item = adapter.getItem(i);
            if(item.getName().compareToIgnoreCase(soundName) == 0){
                return item;
            }
        }

        return null;
    }

    /**
     * Returns true only when a sound was playing and was stopped.
     */
    public boolean tryStopPlayback(){
        if (adapter.getPlayer().isPlaying()) {
            adapter.getPlayer().stop();
            return true;
        }

        return false;
    }

    public void deleteSound(SoundItem sound){
        removeSound(sound);
    }

    public void addSound(String name, String path, boolean isTemp, boolean notify){
        adapter.addSound(new SoundItem(name, path));
    }

    public SoundItem findSoundByPath(String path){
        // A rename leaves the file under a new path, so the list is read again from the folder first.
        reloadSounds();
        for(int i=0; i< adapter.getCount(); i++){
            SoundItem item = adapter.getItem(i);
            // Exact, case-sensitive path match; null if the reloaded list has no such path.
            if(item.getPath().equals(path)){
                return item;
            }
        }

        return null;
    }

    /**
     * Re-sorts the whole list and redraws it, so a renamed sound moves to its new place.
     */
    public void notifySoundChanged(SoundItem sound){
        adapter.sortSounds();
        adapter.notifyDataSetChanged();
    }

    /**
     * Also clears every selection and drops the stored action mode.
     */
    public void removeSound(SoundItem sound){
        adapter.removeSound(sound);
        finishSelection();
    }

    /**
     * Empties the adapter, then fills it again with a fresh read of the sounds folder.
     */
    public void reloadSounds(){
        adapter.clearSounds(false);
        sounds = soundsFileSystem.getSounds();
        adapter.addSounds(sounds);
    }

    /**
     * Called from onDestroyActionMode and removeSound; the null check covers calls made before
     * onActivityCreated has built the adapter.
     */
    public void finishSelection(){
        if (adapter != null) {
            adapter.deselectAll();
        }
        actionMode = null;
    }

    public void filterSounds(String query){
        adapter.getFilter().filter(query);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity receives the action-menu picks, so attaching to any other context
        // throws at once.
        if(context instanceof SoundsListListener)
            soundsListener = (SoundsListListener)context;
        else
            throw new RuntimeException(context.toString() + " must implement ISoundsList");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        soundsFileSystem = new SoundsFileSystem(getActivity());
        sounds = soundsFileSystem.getSounds();
        // The callbacks return true and dereference playerController directly.
        adapter = new SoundListAdapter(getActivity(), sounds, this, new PlayerController.PlayerCallback() {
            @Override
            public boolean onProgress(int pos) {
                playerController.setSeekPosition(pos);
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

        adapter.sortSounds();
        // Text filtering lets filterSounds and clearFilter narrow the grid by name.
        gridView.setTextFilterEnabled(true);
        gridView.setAdapter(adapter);

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With a selection already made, a long press is handed to the view's click
                // handling, so it acts like a tap.
                if(adapter.getSelectedCount() > 0) {
                    view.performClick();
                    return true;
                }

                if (actionMode != null) {
                    // With no selection left, a new action mode is started and replaces the
                    // stored one.
                    if (adapter.getSelectedCount() == 0) {
                        actionMode = getActivity().startActionMode(actionModeCallback);
                    }

                } else {
                    // The first long press opens the action mode before the pressed item is
                    // selected.
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }

                adapter.selectView(position, view);

                ((SoundView) view).setSoundActivated(true);
                return true;
            }
        });
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The host handles the chosen action; finishing the mode then triggers
            // onDestroyActionMode, which clears the selection.
            soundsListener.onMenuItemSelected(item);
            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selected_sound, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            finishSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Looked up on every prepare and kept in fields so onSoundClicked can change their
            // visibility later.
            editItem = menu.findItem(R.id.menu_edit_sound);
            loopItem = menu.findItem(R.id.menu_loop_play);
            shareItem = menu.findItem(R.id.menu_share_sound);
            renameItem = menu.findItem(R.id.menu_rename_sound);
            deleteItem = menu.findItem(R.id.menu_delete_sound);

            // With several sounds selected only delete stays offered, since the other actions work
            // on one sound.
            if (adapter.getSelectedCount() > 1) {
                editItem.setVisible(false);
                loopItem.setVisible(false);
                shareItem.setVisible(false);
                renameItem.setVisible(false);
                deleteItem.setVisible(true);
            }
            loopItem.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_undo)
                    .colorRes(R.color.white_actionbar).actionBarSize());

            // Tint the share icon white
            Drawable shareDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.share);
            shareDrawable = DrawableCompat.wrap(shareDrawable);
            DrawableCompat.setTint(shareDrawable, Color.WHITE);
            shareItem.setIcon(shareDrawable);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            renameItem.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_pencil)
                    .colorRes(R.color.white_actionbar).actionBarSize());
            deleteItem.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_trash_o)
                    .colorRes(R.color.white_actionbar).actionBarSize());
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            editItem.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_pencil)
                    .colorRes(R.color.white_actionbar).actionBarSize());
            editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sounds_list, container, false);

        gridView = view.findViewById(R.id.sounds_list_grid_layout);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        // A short tap that barely moved stops playback
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Time since the gesture's ACTION_DOWN, used on ACTION_UP to tell a tap from a
                // hold.
                long touchDuration = event.getEventTime() - event.getDownTime();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: down at (200, 400), up at (210, 420) after 150 ms gives limits 20
                    // and 40 against moves of 10 and 20, so playback stops.
                    if (isNear(touchStartX, event.getRawX(), 10)
                            && isNear(touchStartY, event.getRawY(), 10)
                            && touchDuration < 300) {
                        adapter.getPlayer().stop();
                    }
                }
                // Returning false leaves clicks, long presses and scrolling to the grid's own
                // handling.
                return false;
            }

        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSoundClicked() {
        int selectedCount = getSelectedCount();
        // Deselecting the last sound closes the action mode instead of updating its menu.
        if (actionMode != null && selectedCount == 0) {
            actionMode.finish();
            return;
        }

        if (selectedCount > 1) {
            loopItem.setVisible(false);
            shareItem.setVisible(false);
            renameItem.setVisible(false);
            editItem.setVisible(false);
        } else {
            // With one sound selected every action is offered again; the null checks cover a click
            // before the menu items were cached.
            if(loopItem != null) loopItem.setVisible(true);
            if(shareItem != null) shareItem.setVisible(true);
            if(renameItem != null) renameItem.setVisible(true);
            if(editItem != null) editItem.setVisible(true);
            if(deleteItem != null) deleteItem.setVisible(true);
        }
        onDestroyOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSoundAdded(int position) {
        // Brings a newly added sound into view.
        gridView.smoothScrollToPosition(position);
    }

    /**
     * Must be implemented by the host activity; onAttach enforces it.
     */
    public interface SoundsListListener{
        void onMenuItemSelected(MenuItem item);
    }

    /**
     * The PlaybackControls methods below forward straight to the adapter's player and need
     * onActivityCreated done.
     */
    @Override
    public boolean pause() {
        return adapter.getPlayer().pause();
    }

    @Override
    public void setPitchLevel(float pitch) {
        adapter.getPlayer().setPitch(pitch);
    }

    @Override
    public float getPitchLevel(float pitch) {
        return adapter.getPlayer().tryPitch(pitch);
    }

    @Override
    public boolean stop() {
        adapter.getPlayer().stop();
        // Reports success whether or not anything was playing.
        return true;
    }

    @Override
    public boolean seekTo(int pos) {
        return adapter.getPlayer().seekPercent(pos);
    }

    @Override
    public boolean resume() {
        return adapter.getPlayer().resume();
    }

    @Override
    public int seekBySeconds(int seconds) {
        return adapter.getPlayer().seekBySeconds(seconds);
    }

    @Override
    public float getPlaybackSpeedLevel(float pos) {
        return adapter.getPlayer().trySpeed(pos);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        adapter.getPlayer().setSpeed(speed);
    }

    @Override
    public void onBackupRequested() {

    }

    public void setPlayerController(PlayerController controller) {
        playerController = controller;
    }

    /**
     * Ignored until the grid has been created.
     */
    public void setScrollPosition(int position){
        if(gridView != null){
            gridView.setScrollY(position);
        }
    }

    public void stopPlayback(){
        // Checks both the adapter and its player, so it can be called before onActivityCreated
        // without effect.
        if(adapter != null && adapter.getPlayer() != null){
            adapter.getPlayer().stop();
        }
    }
}
