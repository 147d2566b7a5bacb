/*
 * A placeholder fragment that only inflates the fragment_dummy_backup layout; newInstance gives it
 * an empty argument Bundle, and nothing in it reads arguments or keeps state.
 */
package net.valbenor.sounds.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.valbenor.sounds.R;

public class DummyBackupFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public DummyBackupFragment() {

    }

    public static DummyBackupFragment newInstance() {
        DummyBackupFragment fragment = new DummyBackupFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dummy_backup, container, false);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
