/*
 * A headless fragment that asks the user for screen-capture consent. Attaching it launches the
 * system capture prompt. The result goes to the listener as the granted intent or as a denial, and
 * the fragment then removes itself. The listener has to be set before the result comes back.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment {

    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;
    private IScreenRecorderPermissionRequestCallback mListener;
    private MediaProjectionManager mProjectionManager;

    public ScreenRecorderPermissionFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Because the prompt is launched on attach, adding the fragment is all it takes to start
        // the request.
        onContextAttached(activity);
    }

    private void onContextAttached(Context context) {
        requestRecordingPermission();
    }

    public void setListener(IScreenRecorderPermissionRequestCallback listener) {
        mListener = listener;
    }

    public void requestRecordingPermission() {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The three-argument startActivityForResult is used, with no options bundle.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORD_PERMISSION_CODE, null);
    }


    public void finish() {
        mProjectionManager = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and leave the fragment attached.
        if(requestCode == REQUEST_RECORD_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mListener != null) {
                    mListener.onScreenRecordingPermissionGranted(data);
                }
            } else {
                // The toast and the denial callback both depend on a listener being set. The
                // fragment is removed in either case.
                if (mListener != null) {
                    Toast.makeText(getActivity(), "SCREEN_RECORDING_PERMISSION_UNAVAILABLE", Toast.LENGTH_LONG).show();
                    mListener.onScreenRecordingPermissionDenied("SCREEN_RECORDING_PERMISSION_UNAVAILABLE");
                }
            }
            finish();
        }
    }
}
