/*
 * Checks that PermissionRequestFragment.requestPermissions answers through its callback exactly
 * once. It grants at once, with no permission prompt started, when every permission is already
 * held. It denies when the prompt's result refuses any one permission, after which no fragment is
 * found under its tag. The callback appends each answer to a list, so the tests assert both the
 * calls and their count.
 */
package com.priterex.replaykit.internal;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestFragmentTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh activity and an
     * empty answer list.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> answers = new ArrayList<>();

    private void request(String... permissions) {
        // List.of gives an immutable list, so the permissions are copied into a mutable ArrayList.
        PermissionRequestFragment.requestPermissions(activity, new ArrayList<>(List.of(permissions)), new IPermissionRequestCallback() {
            @Override
            public void onPermissionGrant() {
                answers.add("grant");
            }

            @Override
            public void onPermissionDeny() {
                answers.add("deny");
            }
        });
        // Idling the main looper runs the fragment's posted work, so the permission check or
        // prompt has happened before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantsAtOnceWhenEverythingIsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        request(RECORD_AUDIO);
        assertEquals(List.of("grant"), answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void oneRefusedPermissionDeniesAndTheFragmentLeaves() {
        request(RECORD_AUDIO, CAMERA);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Mirrors the result the system permission screen returns: names and results are
        // index-aligned, so CAMERA, the second name, is the refused one.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{RECORD_AUDIO, CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // receiveResult delivers the answer to whatever started the prompt intent, here the
        // fragment, and the idle after it runs any work that posts.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("deny"), answers);
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionRequestFragment"));
    }
}
