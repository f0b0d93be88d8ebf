/*
 * Finds a ROM in the app's private data folder. If none is there, it extracts a password-protected
 * zip from the first .obb in the package's external obb folder into that same folder. Extraction
 * runs in zip4j's own thread while an AsyncTask polls its ProgressMonitor and drives the caller's
 * ProgressDialog. When the task finishes it dismisses the dialog and reports the result through
 * ExtractCallback on the main thread. findRomFile and extraction share the folder from getDataDir,
 * so a ROM extracted there is found by the next lookup.
 */
package com.telvonex.rubysapphire.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;

public class GameFileManager {
	public interface ExtractCallback {
		public void onExtractFinished(boolean isOk);
	}

	/**
	 * The folder is created on demand, so callers get its path without checking that it exists.
	 */
	private static File getDataDir(Context ctx) {
		File sd = new File(ctx.getFilesDir(), "data");
		if (!sd.exists()) {
			sd.mkdirs();
		}
		return sd;
	}

	public static String findRomFile(Context context) {

		File dir = getDataDir(context);

		File[] allfiles = dir.listFiles();

		String rom = null;
		// The first listed file whose path ends in bin, gba or zip wins, and null is returned when
		// none matches. listFiles gives no fixed order, so with several candidates the pick is
		// unspecified.
		for (File f : allfiles) {
			if (f.getAbsolutePath().endsWith("bin") || f.getAbsolutePath().endsWith("gba")
					|| f.getAbsolutePath().endsWith("zip")) {
				rom = f.getAbsolutePath();
				break;
			}
		}
		return rom;
	}

	public static void extractExpansions(final Activity activity,
										 final ProgressDialog progressDialog, String password,
										 final ExtractCallback callback) {

		// The path has the form <external storage>/Android/obb/<package name>.
		String folderPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + activity.getPackageName();

		File expansionFolder = new File(folderPath);

		// A missing or empty folder, or one with no .obb file, returns without calling extractObb.
		if (expansionFolder.exists() && expansionFolder.list().length > 0) {

			File[] obbs = expansionFolder.listFiles();
			// Only the first .obb found is extracted, and the loop stops after starting it.
			for (File obb : obbs) {
				if (obb.getAbsolutePath().endsWith(".obb")) {
					extractObb(activity, obb.getAbsolutePath(), progressDialog, password, callback);
					break;
				}
			}
		}
	}

	private static void extractObb(final Activity activity, String obb, final ProgressDialog progressDialog,
			String password, final ExtractCallback callback) {
		try {
			ZipFile zipFile = new ZipFile(obb);

			// The extraction is set up here, before the task starts, so the monitor returned by
			// getProgressMonitor() can be polled from the background thread.
			zipFile.setRunInThread(true);
			zipFile.setPassword(password);
			zipFile.extractAll(GameFileManager.getDataDir(activity).getAbsolutePath());

			final ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

			AsyncTask<ProgressMonitor, Integer, Boolean> extractTask = new AsyncTask<ProgressMonitor, Integer, Boolean>() {
				// Cleared on every exit path, so the polling loop never runs again once it has
				// returned a result.
				private boolean mRunning = true;

				@Override
				protected Boolean doInBackground(ProgressMonitor... params) {
					return runExtraction(params);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					handleResult(result);
				}

				@Override
				protected void onProgressUpdate(Integer... x) {
					updateProgress(x);
				}

				// Polls the extraction state until it finishes or fails
				protected Boolean runExtraction(ProgressMonitor... progressMonitors) {
					ProgressMonitor progressMonitor = progressMonitors[0];
					while (mRunning) {
						try {
							// While the monitor reports state 1, the percent is published and
							// polling continues. State 0 returns true, and any other state or any
							// exception returns false.
							switch (progressMonitor.getState()) {
							case 1:
								publishProgress(progressMonitor.getPercentDone());
								break;
							case 0:
								mRunning = false;
								return true;

							default:
								mRunning = false;
								return false;
							}
						} catch (Exception e) {
							mRunning = false;
							return false;
						}
					}

					return true;
				}

				protected void updateProgress(Integer... x) {
					super.onProgressUpdate(x);
					// A value of 100 or more switches the dialog to indeterminate. Lower values
					// set the bar and turn indeterminate mode off if it was on, so 42 shows 42 on
					// a determinate bar.
					if (x[0] >= 100) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.setIndeterminate(true);
							}
						});
					} else {
						progressDialog.setProgress(x[0]);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog.isIndeterminate()) {
									progressDialog.setIndeterminate(false);
								}
							}
						});
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// This runs on the main thread before polling begins, so the dialog stays
					// indeterminate until the first update below 100.
					progressDialog.setIndeterminate(true);
					progressDialog.show();
				}

				protected void handleResult(Boolean result) {
					super.onPostExecute(result);
					progressDialog.dismiss();
					// The callback receives the poll result only after the dialog has been
					// dismissed.
					callback.onExtractFinished(result);
				}
			};
			// The monitor is the task's single parameter and is read as params[0] in
			// runExtraction.
			TaskExecutor.executeTask(extractTask, progressMonitor);
		} catch (Exception e) {
			// If setup fails, the error is logged; the dialog never shows and the callback reports
			// the failure.
			e.printStackTrace();
			callback.onExtractFinished(false);
		}

	}

}
