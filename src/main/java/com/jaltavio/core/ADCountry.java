/*
 * Lists Countries.COUNTRIES by name, one row each, and hands a tapped country to its listener.
 */
package com.jaltavio.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.R;

/**
 * Adapter over the shared Countries.COUNTRIES list, which it reads directly without keeping a
 * copy. A row's position is therefore its index in that list, and the rows appear in the list's
 * name-sorted order.
 */
public class ADCountry extends RecyclerView.Adapter<ADCountry.ViewHolder> {

    private final Context context;
    private final OnItemClickListener listener;

    public ADCountry(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself. The parent is
        // still passed so the row's layout parameters resolve against the list.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Country country = Countries.COUNTRIES.get(position);
        holder.txtName.setText(country.getName());
        // A new listener is set on every bind. A recycled row then reports the country it shows
        // now, not the one it was first bound to.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(country));
    }

    @Override
    public int getItemCount() {
        return Countries.COUNTRIES.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Country country);
    }

    /**
     * This holder is package-visible and static so that ADStates can reuse it with the same row
     * layout and its txt_name field.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
        }
    }
}
