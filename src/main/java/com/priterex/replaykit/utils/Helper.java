package com.priterex.replaykit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File, media, permission and screen helpers shared by the handler, the service and the recorder
 * profile.
 */
public class Helper {
    private static final String TAG = "Helper";

    /**
     * Must match the authority of the FileProvider declared in the manifest.
     */
    public static String getFileProviderAuthoityName(Context context) {
        // For example, package a.b gives the authority a.b.fileprovider.
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * The public folder is Movies/<app name> in shared storage (the gallery); the private one is
     * the app's own Movies folder, which the FileProvider serves.
     */
    public static String getRecordingsFolder(Context context, boolean publicFolder) {
        // The folder is named after the app label, so renaming the app moves new saves to another
        // folder.
        if (publicFolder)
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + getApplicationName(context);
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    /**
     * Creates the folders above the file so that it can be written.
     */
    public static void makePathValid(String path) {
        // Only the parent folders are created; an existing folder is fine and the mkdirs result is
        // ignored.
        new File(path).getParentFile().mkdirs();
    }

    public static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns at least one byte or -1 at the end, so the loop stops only at the end
            // of the file.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // dst is overwritten, not appended to. On an IOException a partly written dst may
            // remain and false is returned.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Copying " + src + " to " + dst + " failed : " + e);
            return false;
        }
    }

    public static void scanMedia(Context context, String path) {
        // The scan runs asynchronously with no completion callback, so the gallery entry appears
        // later.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Removes the file's gallery entry and the file itself.
     */
    public static void deleteFileFromMediaStore(Context context, File file) {
        // The row is matched by its absolute path in the DATA column, so the path must be the same
        // one that was scanned.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // The file is removed even when no row matched; a missing file is skipped.
        if (file.exists())
            file.delete();
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Asks for one runtime permission; the message says why it is needed.
     */
    public static void requestPermission(Context context, String permission, String message, IPermissionRequestCallback callback) {
        // The message is only logged; the user never sees it.
        Log.d(TAG, message);
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(permission);
        PermissionRequestFragment.requestPermissions(context, permissions, callback);
    }

    /**
     * Opens a chooser to send the video with the given subject and text.
     */
    public static void shareVideo(Context context, String path, String subject, String text) {
        // The file must lie under a folder the FileProvider serves, such as the private recordings
        // folder, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthoityName(context), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // This lets the receiving app read the content URI without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Full screen size in pixels, system bars included.
     */
    public static Point getRawScreenSize(Context context) {
        // getRealSize gives the size in the current orientation, so width and height swap on
        // rotation.
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        // Portrait and ORIENTATION_UNDEFINED both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDensityDpi(Context context) {
        // For example, 480 on an xxhdpi screen.
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
