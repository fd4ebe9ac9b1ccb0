package com.syvetor.store.wooangoshtarkade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.model.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner rows for the states of AppContainer.getStates(), in that list's order, showing each
 * state's name. The list is kept by reference, not copied, so positions stay the same as in the
 * list a screen read from getStates(); a null list shows no rows.
 */
public class IranStatesSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<State> mStates;

    public IranStatesSpinnerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        List<State> states = ((AppContainer) context.getApplicationContext()).getStates();
        mStates = states != null ? states : new ArrayList<State>();
    }

    @Override
    public int getCount() {
        return mStates.size();
    }

    @Override
    public State getItem(int position) {
        return mStates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // State ids are codes such as "TH", not numbers, so the position serves as the row id.
        return position;
    }

    /**
     * The state ids (codes), one per row in the same order, so index i of this list is position i
     * of the spinner.
     */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        for (State state : mStates) {
            keys.add(state.getId());
        }
        return keys;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * The layout id is kept as the row's tag, so a closed-spinner row is never reused as a
     * dropdown row or the other way round.
     */
    private View bindRow(int position, View convertView, ViewGroup parent, int layout) {
        if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag())) {
            convertView = mInflater.inflate(layout, parent, false);
            convertView.setTag(layout);
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(mStates.get(position).getName());
        return convertView;
    }
}
