/*
 * Checks for, asks for and interprets the external storage read permission. hasPermissions answers
 * true outright below Marshmallow and otherwise checks each listed permission, while
 * requestPermissions asks only on Marshmallow and above. onRequestPermissionsResult takes the
 * activity's result and turns an answer with the matching request code into one listener call.
 */
package com.telvonex.rubysapphire.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for the storage permission that reading the expansion file needs.
 */
public class PermissionHelper {
	public interface PermissionListener {
		public void onPermissionAccepted();

		public void onPermissionDenied();
	}

	/**
	 * onRequestPermissionsResult ignores any other request code, so this value ties the answer to
	 * this request.
	 */
	private static final int REQUEST_CODE = 1;
	private static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE };

	// Below Marshmallow the permissions are granted at install time.
	@SuppressLint("NewApi")
	public static boolean hasPermissions(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String permission : PERMISSIONS) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@SuppressLint("NewApi")
	public static void requestPermissions(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
		}
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
			PermissionListener listener) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// An empty result array counts as denied; otherwise a single refused entry makes the whole
		// answer denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			listener.onPermissionAccepted();
		} else {
			listener.onPermissionDenied();
		}
	}
}
