/*
 * Shows a bottom sheet of states from ADStates and passes the picked state to the hosting
 * ActJaltavioPay. It reuses the country list layout with a state title. setUsa must be called
 * before the view is created, because the flag is read only once, when the adapter is built.
 */
package com.jaltavio.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class FStates extends BottomSheetDialogFragment implements ADStates.OnItemClickListener {

    private ActJaltavioPay context;
    /**
     * Passed to ADStates to choose which state list is shown; false unless setUsa sets it. It is
     * saved with the sheet, so a sheet rebuilt after a configuration change shows the same list.
     */
    private boolean isUsa;

    public void setUsa(boolean usa) {
        isUsa = usa;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_usa", isUsa);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_coutries, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            context = ((ActJaltavioPay) getActivity());
            if (savedInstanceState != null) isUsa = savedInstanceState.getBoolean("is_usa");
            TextView txtTitle = view.findViewById(R.id.txt_title);
            RecyclerView listView = view.findViewById(R.id.list_view);

            txtTitle.setText(R.string.fls_s_state);
            listView.setLayoutManager(new LinearLayoutManager(context));
            listView.setAdapter(new ADStates(context, isUsa, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(State state) {
        try {
            // The sheet is dismissed before the host is told. If the cast in onViewCreated failed,
            // context is null, so this call throws and the exception is only printed.
            dismiss();
            context.onStateSelected(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
