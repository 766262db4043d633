package com.valrebex.notes2019.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.valrebex.notes2019.MainActivity;
import com.valrebex.notes2019.R;

/**
 * Settings tab: the first day of the week ("first_day", 0 Sunday or 1 Monday, read by
 * CalendarFragment), and back up (vid 1) or restore (vid 2) on Drive through MainActivity.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        RadioGroup firstDay = (RadioGroup) root.findViewById(R.id.first_day);
        firstDay.check(sp.getInt("first_day", 0) == 1 ? R.id.monday : R.id.sunday);
        firstDay.setOnCheckedChangeListener((group, checkedId) ->
                sp.edit().putInt("first_day", checkedId == R.id.monday ? 1 : 0).commit());
        root.findViewById(R.id.backup).setOnClickListener(v -> drive(1));
        root.findViewById(R.id.restore).setOnClickListener(v -> drive(2));
        return root;
    }

    /**
     * Sets what MainActivity does once signed in (1 back up, 2 restore) and starts the sign-in.
     */
    void drive(int vid) {
        MainActivity activity = (MainActivity) getActivity();
        activity.vid = vid;
        activity.signIn();
    }
}
