/*
 * A list preference whose choices are read, through the package manager, from string arrays in a
 * separately installed shader package each time its dialog is prepared. loadShaderEntries builds
 * matching value and name arrays and always puts a "none" choice first. onPrepareDialogBuilder
 * runs it before the superclass builds the list, so the dialog shows the current set. When only
 * "none" is available, a neutral button opens the store page for that package.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zalvevik.gbafree.R;

public class ShaderListPreference extends ListPreference {
	public ShaderListPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// Must come before super.onPrepareDialogBuilder, which reads the entries to build the list
		// items.
		this.loadShaderEntries();
		
		final CharSequence[] entries = this.getEntries();
		
		// A length of 1 means no shader values were found, so only the "none" choice is present.
		if (entries.length == 1) {
			builder.setNeutralButton(R.string.install_shaders, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.zalvevik.shaderpack"));
					
					// If no app can handle the store URI, the exception is swallowed and the click
					// does nothing.
					try {
						ShaderListPreference.this.getContext().startActivity(intent);
					} catch (final ActivityNotFoundException e) {
					}
				}
			});
		}
				
		super.onPrepareDialogBuilder(builder);
	}

	private void loadShaderEntries() {
		final Context context = this.getContext();
		
		CharSequence[] entryValues = null;
		CharSequence[] entries = null;
		
		try {
			final PackageManager packageManager = context.getPackageManager();
			final Resources resources = packageManager.getResourcesForApplication("com.zalvevik.shaderpack");
			// get the list of shader values
			int identifier = resources.getIdentifier("shaders", "array", "com.zalvevik.shaderpack");
			// getIdentifier returns 0 when the array does not exist, leaving the array null.
			if (identifier != 0) {
				entryValues = resources.getTextArray(identifier);
			}
			// get the list of shader user-friendly names
			identifier = resources.getIdentifier("shader_names", "array", "com.zalvevik.shaderpack");
			if (identifier != 0) {
				entries = resources.getTextArray(identifier);
			}
		} catch (final PackageManager.NameNotFoundException e) {
		}
		
		if (entryValues == null) {
			entryValues = new CharSequence[] { "none" };
			entries = new CharSequence[] { context.getText(R.string.shader_none) };
		} else {
			// If the names are missing or do not pair one to one with the values, the raw values
			// are shown as names instead.
			if ((entries == null) || (entries.length != entryValues.length)) {
				entries = entryValues;
			}
			
			// For example, values {a, b} become {"none", a, b}, and the names are shifted the same
			// way so indexes stay aligned.
			final CharSequence[] newEntryValues = new CharSequence[entryValues.length + 1];
			newEntryValues[0] = "none";
			System.arraycopy(entryValues, 0, newEntryValues, 1, entryValues.length);
			entryValues = newEntryValues;
	
			final CharSequence[] newEntries = new CharSequence[entries.length + 1];
			newEntries[0] = context.getText(R.string.shader_none);
			System.arraycopy(entries, 0, newEntries, 1, entries.length);
			entries = newEntries;
		}
		
		this.setEntryValues(entryValues);
		this.setEntries(entries);
	}
}
