/*
 * Builds an alert with one OK button around the message field.
 */
package camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows message and closes the camera screen on OK.
 */
public class ErrorDialogFragment extends DialogFragment {
    /**
     * Read only when the dialog is created, so it has to be set before the dialog is shown.
     */
    public String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> getActivity().finish())
                .create();
    }
}
