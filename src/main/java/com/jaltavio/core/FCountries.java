/*
 * Shows a bottom sheet listing countries from ADCountry and hands the chosen one back to the
 * hosting ActJaltavioPay. The host is cast once the view exists and kept for the click callback. A
 * selection dismisses the sheet and then calls onCountrySelected on that host.
 */
package com.jaltavio.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class FCountries extends BottomSheetDialogFragment implements ADCountry.OnItemClickListener {

    private ActJaltavioPay context;

    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_coutries, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Any other host activity makes this cast throw. The exception is only printed, so the
            // list is left without a layout manager or adapter and shows nothing.
            context = ((ActJaltavioPay) getActivity());
            RecyclerView listView = view.findViewById(R.id.list_view);
            listView.setLayoutManager(new LinearLayoutManager(context));
            listView.setAdapter(new ADCountry(context, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(Country country) {
        try {
            dismiss();
            context.onCountrySelected(country);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
