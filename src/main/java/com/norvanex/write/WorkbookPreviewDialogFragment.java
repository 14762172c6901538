/*
 * Shows a preview dialog for one workbook, named in the fragment arguments, with its title,
 * summary, character list, character count and a buy button. The data is read from the
 * application's bookshelf and character lists when the dialog is created. Pressing buy closes the
 * dialog and runs the callback, if one was set.
 */
package com.norvanex.write;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norvanex.common.Constants;
import com.norvanex.common.Util;

import java.util.List;

public class WorkbookPreviewDialogFragment extends DialogFragment {
    private Runnable mCallback = null;

    /**
     * The workbook name goes into the fragment arguments, which the framework restores when it
     * recreates the fragment, so onCreateDialog can look the workbook up again.
     */
    public static WorkbookPreviewDialogFragment newInstance(String name) {
        WorkbookPreviewDialogFragment dialog = new WorkbookPreviewDialogFragment();
        Bundle args = new Bundle();
        args.putString(Constants.FIELD_NAME, name);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The callback is held only on this instance, not in the arguments. The buy button skips it
     * when it is null.
     */
    public void setCallback(Runnable callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String name = getArguments().getString(Constants.FIELD_NAME);
        MonkeyWriteApplication application =
                (MonkeyWriteApplication) getActivity().getApplication();
        WorkbookData workbook = application.getBookshelf().getWorkbook(name);
        List<String> characters = application.getCharacterList(name);
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSettings);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_workbook_preview, null);
        dialog.setContentView(view);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setTypeface(application.getTypeface());
        title.setText(workbook.title);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setTypeface(application.getTypeface());
        description.setText(workbook.summary);

        TextView characterList = (TextView) dialog.findViewById(R.id.characters);
        characterList.setText(TextUtils.join(" ", characters));
        TextView numCharacters = (TextView) dialog.findViewById(R.id.num_characters);
        numCharacters.setTypeface(application.getTypeface());

        int count = characters.size();
        // count is passed twice: once to pick the plural form (1 selects the "one" form in
        // English) and once as the format argument that supplies the number.
        numCharacters.setText(
                getActivity().getResources().getQuantityString(R.plurals.num_characters, count, count));

        TextView buy = (TextView) dialog.findViewById(R.id.buy_button);
        buy.setTypeface(application.getTypeface());
        Util.setGradient(getActivity(), buy,
                R.color.yellow_text_gradient_top, R.color.yellow_text_gradient_bottom);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // With no callback set, the button only closes the dialog.
                if (mCallback != null) {
                    mCallback.run();
                }
            }
        });
        return dialog;
    }
}
