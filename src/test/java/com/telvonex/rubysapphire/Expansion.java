/*
 * Writes the app's expansion file in the package's folder under Android/obb on external storage,
 * named main.1, the package name and .obb. The ROM goes in as a deflated entry under standard zip
 * encryption, with the password that MainActivity reports.
 */
package com.telvonex.rubysapphire;

import android.content.Context;
import android.os.Environment;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;

import org.robolectric.Robolectric;

/** Lays a ROM where the device keeps the app's expansion file, packed with the app's password. */
public final class Expansion {
    private Expansion() {
    }

    public static File pack(Context context, File rom) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        // The result of mkdirs is ignored; a folder that already exists is fine.
        folder.mkdirs();
        File obb = new File(folder, "main.1." + context.getPackageName() + ".obb");
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        // The activity is only built, not created, just to read its password.
        parameters.setPassword(Robolectric.buildActivity(MainActivity.class).get().getPassword());
        new ZipFile(obb).addFile(rom, parameters);
        return obb;
    }
}
