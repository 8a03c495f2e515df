// Stand-in for the maker's SDK: a dialog with a spinner and a message, shown while work runs.
package com.elderen.android.sdk.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.sdk.R;

public class ProgressDialogFragment extends OrmDialogFragment {

    public static ProgressDialogFragment newInstance(int title, int message) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("title", title);
        arguments.putInt("message", message);
        dialog.setArguments(arguments);
        return dialog;
    }

    private TextView tvMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_dialog_progress, container, false);
        ((TextView) view.findViewById(R.id.sdk_progress_title)).setText(getArguments().getInt("title"));
        tvMessage = view.findViewById(R.id.sdk_progress_message);
        tvMessage.setText(getArguments().getInt("message"));
        return view;
    }

    public void setDialogMessage(String message) {
        if (tvMessage != null) tvMessage.setText(message);
    }
}
