/*
 * Launcher screen that shows a tap image and, once permissions are granted, starts the game on
 * tap. A tap may show an ad, then looks for a ROM in app storage. If none is found, the ROM is
 * extracted from the expansion file and startGame is re-entered through onExtractFinished. Once a
 * ROM exists, the activity opens the game activity named by the native classGame() with the ROM's
 * file URI and closes itself. Both the class name and the archive password come from the native
 * library loaded in the static block.
 */
package com.telvonex.rubysapphire;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telvonex.rubysapphire.util.GameFileManager;
import com.telvonex.rubysapphire.util.PermissionHelper;
import com.telvonex.rubysapphire.util.UnityAdHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity implements GameFileManager.ExtractCallback, PermissionHelper.PermissionListener {
    static {
        // This must load before classGame() or getPassword() is called, or those native calls
        // throw UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    private ProgressDialog mProgressDialog;
    private ImageView mImageView;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            startGame();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageView = new ImageView(this);
        try {

            // If the asset cannot be opened, the exception is printed and the image view is shown
            // without a picture.
            InputStream ims = getAssets().open("tap.jpg");
            Drawable d = Drawable.createFromStream(ims, null);
            mImageView.setImageDrawable(d);
            if (ims != null) {
                ims.close();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setContentView(mImageView);

        // init() runs before any click listener exists, so mProgressDialog is ready by the time
        // startGame hands it to the extractor.
        init();

        // The listener is attached only here or in onPermissionAccepted, so taps do nothing until
        // permissions are held, and after a denial they stay inert.
        if (PermissionHelper.hasPermissions(this)) {
            mImageView.setOnClickListener(mOnClickListener);
        } else {
            PermissionHelper.requestPermissions(this);
        }

    }

    private void init() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);

        UnityAdHelper.initAds(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is passed on with this activity as the listener argument.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void startGame() {
        // The ad check runs on every tap and on each re-entry after extraction, before the ROM
        // lookup.
        UnityAdHelper.showAdIfReady(this);

        String romPath = GameFileManager.findRomFile(this);
        if (romPath == null) {
            // With no ROM found, extraction runs, and its callback calls startGame again once a
            // ROM is on disk; if no .obb exists, the callback never fires.
            GameFileManager.extractExpansions(this, mProgressDialog, getPassword(), this);
        } else {
            try {
                // Any failure to resolve or start the class is printed, and the activity stays
                // open.
                Class<?> cls = Class.forName(classGame());
                // The ROM path goes in the intent data as a file URI, and the target component is
                // set explicitly to the resolved class.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(romPath)), this, cls);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public native String classGame();

    public native String getPassword();

    @Override
    public void onPermissionAccepted() {
        mImageView.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onExtractFinished(boolean isOk) {
        // Called even when isOk is false; the game starts only if a ROM is now on disk.
        if (GameFileManager.findRomFile(this) != null) {
            startGame();
        }
    }
}
