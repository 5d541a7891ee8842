package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;

import java.util.ArrayList;

/**
 * Headless fragment that asks for runtime permissions as soon as it is attached and removes itself
 * after the answer. The callback gets a grant only when every permission is granted.
 */
public class PermissionRequestFragment extends Fragment {

    /**
     * Any value works, as long as onRequestPermissionsResult checks the same one.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1112;
    private String[] mPermissions;
    private IPermissionRequestCallback mCallback;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public PermissionRequestFragment() {

    }

    /**
     * Grants at once when nothing is missing; otherwise adds a fragment to the activity to ask.
     */
    public static void requestPermissions(Context context, ArrayList<String> permissions, IPermissionRequestCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are asked for.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // An empty list, or one that is already fully granted, is answered at once without adding
        // a fragment.
        if (missing.isEmpty()) {
            callback.onPermissionGrant();
            return;
        }
        // The context must be an Activity, since the fragment goes into its fragment manager.
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.mPermissions = missing.toArray(new String[0]);
        fragment.mCallback = callback;
        ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "PermissionRequestFragment").commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Adding the fragment is the request: it asks as soon as it is attached.
        requestPermissions(mPermissions, REQUEST_PERMISSIONS_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS_CODE) return;
        // A cancelled prompt gives empty results, which must count as a denial, so the length is
        // checked too.
        boolean allGranted = grantResults.length == mPermissions.length;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The fragment removes itself before the callback runs, so each request leaves nothing
        // behind.
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        if (allGranted)
            mCallback.onPermissionGrant();
        else
            mCallback.onPermissionDeny();
    }
}
