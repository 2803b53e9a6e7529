/*
 * Builds the dialog asking for the camera permissions; both buttons act on the hosting activity
 * through getActivity.
 */
package camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.calretro.makeit3d.free.Camera2Activity;
import com.calretro.makeit3d.free.R;

/**
 * Explains why the camera screen needs its permissions: OK asks for them, Cancel closes the screen.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Request code 1 comes back with the results in the host activity's permission callback;
        // Cancel finishes the host instead of asking.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.request_permission_camera)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        getActivity().requestPermissions(Camera2Activity.requiredPermissions, 1))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> getActivity().finish())
                .create();
    }
}
