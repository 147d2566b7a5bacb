/*
 * Backs a grid of sounds with name filtering, multi-selection and playback. allSounds holds every
 * item and sounds holds the shown list; the two are the same list until a filter publishes a new
 * one, so sorting allSounds also reorders the display when no filter is applied. getView binds
 * each SoundItem to a SoundView and records it in viewsBySound and, by position, in selectedViews.
 * Its click handler either toggles selection while any selection exists, or plays the sound
 * through a SoundPlayer and polls progress on the main looper until the playback callback reports
 * completion.
 */
package app.list;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import audio.SoundPlayer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import text.StringUtils;

import com.google.common.collect.HashBiMap;

import app.sounds.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.valbenor.sounds.R;
import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.utils.SoundView;
import net.valbenor.sounds.views.PlayerController;
import model.SoundItem;

public class SoundListAdapter extends BaseAdapter implements Filterable
{

	private Context context;
	private SelectionListener listener;
	private PlayerController.PlayerCallback playerListener;
	private ArrayList<SoundItem> sounds;
    /**
     * Maps list position to the selected view; as a bidirectional map, one view cannot sit under
     * two positions.
     */
    private HashBiMap<Integer, View> selectedViews;
    /**
     * Maps each bound sound to the view currently showing it, so blinkItem can find the cell.
     */
    private HashBiMap<SoundItem, View> viewsBySound;
    private ArrayList<SoundItem> allSounds;  // All sounds not filtered
    /**
     * Set by addSound and cleared once getView binds that sound, triggering a blink.
     */
    private SoundItem pendingSound = null;

    /**
     * Track the sound being played and its image, so getView can re-tint whichever recycled cell
     * shows it.
     */
    private Uri selectedUri = null;
    private ImageView selectedImage = null;

    public interface SelectionListener
    {
        void onSoundClicked();

        void onSoundAdded(int index);
    }

    private SoundPlayer player;

    public SoundListAdapter(Context context, List<SoundItem> sounds, SelectionListener listener, PlayerController.PlayerCallback playerListener)
    {
        this.context = context;
        this.sounds = new ArrayList<SoundItem>();
        selectedViews = HashBiMap.create();
        viewsBySound = HashBiMap.create();
        for (int i = 0; i < sounds.size(); i++)
        {
            this.sounds.add(sounds.get(i));
        }
        // allSounds aliases the freshly copied list, so both fields refer to one list until a
        // filter publishes another.
        allSounds = this.sounds;

        this.listener = listener;
        this.playerListener = playerListener;

        player = new SoundPlayer(context);
    }

    private void blinkItem(final SoundItem s)
    {
        // The blink runs 900 ms later on the main thread; by then the sound may have no mapped
        // view, and any exception is swallowed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.blink);
                    viewsBySound.get(s).startAnimation(animation);
                }catch (Exception ignored){}
            }
        }, 900);
    }

    private Uri getSoundUri(SoundView view)
    {
        return view.getSound().getFileUri();
    }

    private synchronized void deselectView(View view)
    {
        selectedViews.inverse().remove(view);
    }
    public void removeSound(SoundItem sound)
	{
		// Searches only the shown list, so a sound hidden by the current filter is not found and
		// nothing is removed.
		int pos = sounds.indexOf(sound);
		if (pos >= 0)
		{
			removeSoundAt(pos);
		}
	}

	public void clearSounds(boolean notify)
	{
		// The filter is reset first so that clear empties the full list rather than a filtered
		// copy.
		resetFilter();
		sounds.clear();
		sortSounds();
		if (notify)
		{
			notifyDataSetChanged();
		}
	}

    public void deselectAll()
    {
        // onPlaybackStopped is sent once for each selected view that has an image, before the map
        // is emptied.
        for (Map.Entry<Integer, View> e : selectedViews.entrySet())
        {
            View view = e.getValue();
            ((SoundView) view).setSoundActivated(false);
            view.setActivated(false);
            ImageView image = view.findViewById(R.id.normalsoundimage);
            if (image != null)
            {
                playerListener.onPlaybackStopped();
                image.setColorFilter(null);
            }
        }
        selectedViews.clear();
    }

    public synchronized void selectView(int pos, View view)
    {
		// Detaches the view from the position it was selected at before.
		Integer selpos = selectedViews.inverse().get(view);
		if (selpos != null && selpos != pos)
			selectedViews.put(selpos, new SoundView(context));
		if (selectedViews.get(pos) == null)
		{
			try
			{
				selectedViews.put(pos, view);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (selectedViews.get(pos) != view)
		{
			selectedViews.put(pos, view);
		}
    }

	public void addSounds(List<SoundItem> sounds)
	{
		// After the reset, this.sounds is allSounds, so the new items go into the full list; this
		// method does not call notifyDataSetChanged.
		resetFilter();
		this.sounds.addAll(sounds);
		sortSounds();
	}

	public void sortSounds()
	{
        // Sorts in place by SoundItem's natural order; the display reorders only while it shares
        // this list.
        Collections.sort(allSounds);
	}

	@Override
	public int getCount()
	{
		return sounds.size();
	}

	@Override
	public SoundItem getItem(int i)
	{
		// Out-of-range positions give null, which getSelectedSounds relies on to spot stale
		// selections.
		if (i < 0 || i >= sounds.size())
			return null;
		return sounds.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	// Filters the sounds by name.
	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults filterResults = new FilterResults();
				ArrayList<SoundItem> filteredArrayData = new ArrayList<SoundItem>(); // Displayed on user screen.

				// When allSounds is null, it takes the shown list and no values are set in the
				// results.
				if (allSounds == null)
				{
					allSounds = sounds;
				}
				else if (StringUtils.isNullOrEmpty(constraint.toString()))
				{
					// No filter used. Displays all the results from the data source.
					filterResults.values = allSounds;
				}
				else
				{
					// Performs the filter.
					// Skips null data sources.
					if (allSounds != null && allSounds.size() > 0)
					{
						// Adds the matching sounds to the filteredArrayData ArrayList.
						for (SoundItem s : allSounds)
						{
							// Looks for sounds whose lowercase name contains the lowercase constraint text.
							if (s.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
							{
								// Matching is a case-insensitive substring test, so "Dog" matches
								// "hotdog bark".
								filteredArrayData.add(s);
							}
						}
					}

					// Populates the filterResults.value with the filteredArrayData.
					filterResults.values = filteredArrayData;
				}

				return filterResults;
			}

			/**
			 * Replaces the displayed sounds with the filtered ones and then notifies data change.
			 */
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults)
			{
				// sounds becomes either allSounds itself (empty constraint) or a new filtered
				// list.
				sounds = (ArrayList) filterResults.values;
				notifyDataSetChanged();
			}
		};
	}

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup)
    {
        View view = convertView;

        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.sound_grid_item, viewGroup, false);
        }

        final ImageView image = view.findViewById(R.id.normalsoundimage);

        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        view.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // One-element arrays let the callback and poller below change flags shared with
                // this click.
                final boolean[] finished = {false};
                final boolean[] starting = {false};
                // While any position is selected, a click only toggles selection and plays
                // nothing.
                if (selectedViews.size() > 0)
                {
                    if (view.isActivated())
                    {
                        ((SoundView) view).setSoundActivated(false);
                        deselectView(view);
                    }
                    else
                    {
                        ((SoundView) view).setSoundActivated(true);
                        selectView(pos, view);
                    }
                }

                // Reproduce sound only if there is no selection in progress.
                else
                {
                    SoundView sv = (SoundView) view;
                    sv.setSoundActivated(false);
                    selectedUri = getSoundUri(sv);

                    // The analytics flag is whether the URI text contains "/fix/".
                    Analytics.logSoundPlayed(selectedUri.toString().contains("/fix/"), selectedUri.toString(), context);

                    selectedImage = image;
                    // If onFinished runs while playWithCallback is still executing, starting is
                    // true, so the selectedUri and selectedImage just set are kept and no stop is
                    // reported; only a later finish clears them.
                    starting[0] = true;
                    player.playWithCallback(selectedUri, new SoundPlayer.PlaybackCallback()
                    {
                        @Override
                        public void onFinished()
                        {
                            finished[0] = true;
                            image.setColorFilter(null);
                            if (selectedImage != null)
                            {
                                selectedImage.setColorFilter(null);
                            }

                            if (!starting[0])
                            {
                                selectedUri = null;
                                selectedImage = null;
                                playerListener.onPlaybackStopped();
                            }
                        }
                    });
                    starting[0] = false;

                    Handler handler = new Handler(context.getMainLooper());

                    // The first tick runs after 500 ms and then every 300 ms until finished is
                    // set. Progress is position / duration × 100, e.g. 1500 of 6000 gives 25.
                    // After an exception, the second onProgress call still reports 0.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            float progress = 0;
                            try
                            {
                                int duration = player.getDuration();
                                int position = player.getPosition();
                                progress = (float) position / duration * 100f;
                                playerListener.onProgress((int) progress);
                            }
                            catch (Exception e)
                            {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            playerListener.onProgress((int) progress);
                            if (!finished[0])
                            {
                                handler.postDelayed(this, 300);
                            }
                        }
                    }, 500);


                    playerListener.onPlaybackStarted();

                    image.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                    MainActivity.countInterstitialAction(4, context);
                }

                // Called after both the selection and the playback branch.
                listener.onSoundClicked();
            }

        });
        // Get the sound for this location in the view.
        SoundItem sound = sounds.get(pos);
        // Set the current view's sound.
        ((SoundView) view).setSound(sound);
        // forcePut drops any older sound still mapped to this recycled view, so each view maps to
        // one sound.
        viewsBySound.forcePut(sound, view);
        // Identity comparison: only the exact object passed to addSound triggers the blink.
        if (sound == pendingSound)
        {
            blinkItem(pendingSound);
            pendingSound = null;
        }
        image.setEnabled(false);
        Uri uri = sound.getFileUri();
        TextView label = view.findViewById(R.id.soundnametext);
        label.setText(sound.getName());
        image.setTag(pos);

        // Paths are compared so a recycled cell showing the playing sound is tinted again, and
        // onPlaybackStarted is sent again on that bind.
        if (selectedUri != null && selectedUri.getPath().equals(uri.getPath()))
        {
            playerListener.onPlaybackStarted();
            image.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
            selectedImage = image;
        }
        else
        {
            image.setColorFilter(null);
        }

        // Selection is restored by position, and a recycled view that is active but not selected
        // here is deactivated.
        if (selectedViews.get(pos) != null)
        {
            ((SoundView) view).setSoundActivated(true);
            selectView(pos, view);
        }
        else if (view.isActivated())
        {
            ((SoundView) view).setSoundActivated(false);
        }

        return view;
    }

    public void addSound(SoundItem sound)
	{
		pendingSound = sound;
		allSounds.add(sound);
		resetFilter();
		sortSounds();
		notifyDataSetChanged();
		// The index is read after sorting, e.g. adding "b" to [a, c] reports 1.
		int insertedIndex = sounds.indexOf(sound);
		listener.onSoundAdded(insertedIndex);
	}

	public void resetFilter()
	{
		// filter("") completes asynchronously and later publishes allSounds; the direct assignment
		// makes the reset take effect immediately.
		getFilter().filter("");
		sounds = allSounds;
	}

	public SoundPlayer getPlayer()
	{
		return player;
	}

	public ArrayList<SoundItem> getSelectedSounds()
	{
		ArrayList<SoundItem> list = new ArrayList<>();
		for (Map.Entry<Integer, View> entry : selectedViews.entrySet())
		{
			// Keys can point past the current shown list after filtering or removal; those are
			// logged and skipped. Placeholder entries still yield the item at their position.
			SoundItem sound = getItem(entry.getKey());
			if (sound == null)
			{
				FirebaseCrashlytics.getInstance().setCustomKey("exception", selectedViews.size() + " i: " + entry.getKey());
				FirebaseCrashlytics.getInstance().recordException(new Exception("Null sound in selectedSongPosition! "));
			}
			else
				list.add(sound);
		}
		return list;
	}

	public int getSelectedCount()
	{
		// Placeholder entries left by selectView are counted too.
		return selectedViews.size();
	}

	public void removeSoundAt(int pos)
	{
		if (pos >= 0 && pos < sounds.size())
		{
			// pos indexes the shown list, but the removal is made from the full list, matched
			// through equals.
			allSounds.remove(sounds.get(pos));
			resetFilter();
			sortSounds();
			notifyDataSetChanged();
		}
	}
}
