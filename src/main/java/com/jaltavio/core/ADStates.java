/*
 * Lists the US states or, for Canada, the provinces and territories, and hands a tapped state to
 * its listener.
 */
package com.jaltavio.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.R;

/**
 * Reuses ADCountry.ViewHolder and view_list_row, so state rows look and bind like country rows and
 * only the data source differs.
 */
public class ADStates extends RecyclerView.Adapter<ADCountry.ViewHolder> {

    private final Context context;
    private final State[] states;
    private final OnItemClickListener listener;

    public ADStates(Context context, boolean isUsa, OnItemClickListener listener) {
        this.context = context;
        // The list is fixed when the adapter is built: any false value gives the Canadian list.
        // Showing the other country's states needs a new adapter.
        this.states = isUsa ? State.USA : State.CANADA;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ADCountry.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ADCountry.ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ADCountry.ViewHolder holder, int position) {
        State state = states[position];
        holder.txtName.setText(state.getName());
        // The listener is rebound on each bind, so a recycled row hands over the State it
        // currently shows.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(state));
    }

    @Override
    public int getItemCount() {
        // 51 rows for State.USA and 13 for State.CANADA, the counts the picker tests expect.
        return states.length;
    }

    public interface OnItemClickListener {
        void onItemClick(State state);
    }
}
