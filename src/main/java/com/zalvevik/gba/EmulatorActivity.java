/*
 * Runs a ROM on the Console, drawing it from a handler loop and merging the key bits of every
 * input source. onCreate loads the ROM from the intent's data path and builds the input and
 * peripheral lists once from the preferences. onResume and onPause start and stop the loop, and
 * the surface callbacks build and release the renderer, without which runFrame does nothing.
 * Inputs report through onChanged, which ORs their values into keys, the state each frame passes
 * to the console. Peripherals get this activity and can register listeners through the setters,
 * which onChanged and the loop then call.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalvevik.gba.ads.AdsInitializer;
import com.zalvevik.gba.input.ICadeKeyMapper;
import com.zalvevik.gba.input.InputSource;
import com.zalvevik.gba.input.KeyboardInput;
import com.zalvevik.gba.input.MogaInput;
import com.zalvevik.gba.input.TiltInput;
import com.zalvevik.gba.overlay.OverlayLayoutCache;
import com.zalvevik.gba.peripheral.GyroInput;
import com.zalvevik.gba.peripheral.LightSensorInput;
import com.zalvevik.gba.peripheral.Peripheral;
import com.zalvevik.gba.peripheral.RumbleOutput;
import com.zalvevik.gba.peripheral.SolarKeyInput;
import com.zalvevik.gba.platform.DeviceCompat;
import com.zalvevik.gba.render.GlRenderer;
import com.zalvevik.gba.render.Renderer;
import com.zalvevik.gba.render.SurfaceRenderer;
import com.zalvevik.gba.render.TextureLoader;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.SettingsActivity;
import com.zalvevik.gba.touch.TouchController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game screen: runs the ROM of the intent's file URI on the console, draws it with the touch
 * overlay, and joins the inputs and cartridge peripherals the settings ask for.
 */
public class EmulatorActivity extends Activity
        implements EmulatorHost, InputSource.ChangeListener, SurfaceHolder.Callback {
    /**
     * Bit of the menu button in the merged key value, the last entry of
     * KeyMappingSettings.buttonMasks.
     */
    private static final int MENU_MASK = 0x100000;
    // About 60 frames a second
    private static final long FRAME_MILLIS = 16;

    private final Console console = new Console();
    private final Handler handler = new Handler();
    /**
     * Their values are ORed, so a button held on any source counts as pressed.
     */
    private final List<InputSource> inputs = new ArrayList<>();
    private final List<Peripheral> peripherals = new ArrayList<>();
    private SharedPreferences preferences;
    private SurfaceView surfaceView;
    private TouchController touchController;
    private ICadeKeyMapper iCadeKeyMapper;
    private ButtonListener buttonListener;
    /**
     * Null until a peripheral registers one; every use checks for null.
     */
    private LightListener lightListener;
    private RumbleListener rumbleListener;
    private Renderer renderer;
    private Renderer.TextureHandle videoTexture;
    private Renderer.VertexHandle videoQuad;
    private String romName;
    /**
     * Merged bits from the last onChanged, read by each frame; 0 until an input reports.
     */
    private int keys;

    /**
     * Reposts itself after each frame until onPause removes it; the delay counts from the end of
     * the frame, so a slow frame lengthens the period.
     */
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            runFrame();
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The intent must carry data with a path; without data this throws.
        String romPath = getIntent().getData().getPath();
        // Drops the last extension for the name given to OverlayLayoutCache: game.v1.gba becomes
        // game.v1, and a name without a dot stays unchanged.
        romName = new File(romPath).getName().replaceFirst("\\.[^.]*$", "");
        console.loadRom(romPath);

        surfaceView = new SurfaceView(this);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        surfaceView.requestFocus();

        touchController = new TouchController(surfaceView);
        inputs.add(touchController);
        inputs.add(new KeyboardInput(surfaceView));
        if (!"none".equals(preferences.getString("useSensor", "none"))) {
            inputs.add(new TiltInput(this));
        }
        try {
            // A failing constructor only drops this source; the other inputs stay.
            inputs.add(new MogaInput(this));
        } catch (RuntimeException e) {
            // the MOGA pivot app is not installed
        }
        for (InputSource input : inputs) {
            input.setListener(this);
        }
        iCadeKeyMapper = ICadeKeyMapper.create();

        // Only sensor and keys add a solar peripheral; any other value adds none.
        String solarEmulation = preferences.getString("solarEmulation", "none");
        if ("sensor".equals(solarEmulation)) {
            peripherals.add(new LightSensorInput((SensorManager) getSystemService(SENSOR_SERVICE), this));
        } else if ("keys".equals(solarEmulation)) {
            peripherals.add(new SolarKeyInput(this));
        }
        if (preferences.getBoolean("gyroEmulation", false)) {
            peripherals.add(new GyroInput(this));
        }
        if (preferences.getBoolean("enableRumble", false)) {
            peripherals.add(new RumbleOutput((Vibrator) getSystemService(VIBRATOR_SERVICE), this));
        }

        AdsInitializer.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so changes made in SettingsActivity, which the menu button
        // opens, apply on return.
        EmulatorSettings.loadSettings(preferences);
        for (InputSource input : inputs) {
            input.loadSettings(preferences);
            input.onResume();
        }
        if (lightListener != null) {
            lightListener.start();
        }
        DeviceCompat.setImmersiveMode(surfaceView, preferences.getBoolean("fullScreenImmersive", false));
        // Pairs with removeCallbacks in onPause; without that the loop would keep posting frames
        // while paused.
        handler.post(frameLoop);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(frameLoop);
        if (lightListener != null) {
            lightListener.stop();
        }
        for (InputSource input : inputs) {
            input.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (InputSource input : inputs) {
            input.detach();
        }
        for (Peripheral peripheral : peripherals) {
            peripheral.detach();
        }
        releaseRenderer();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (iCadeKeyMapper != null) {
            event = iCadeKeyMapper.map(event);
            // A null from the mapper swallows the event: it is reported as handled and reaches no
            // view.
            if (event == null) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onChanged() {
        // Rebuilt from every source rather than the one that changed, so a button released on one
        // source stays pressed while another holds it.
        int newKeys = 0;
        for (InputSource input : inputs) {
            newKeys |= input.getValue();
        }
        int oldKeys = keys;
        keys = newKeys;
        if (buttonListener != null) {
            buttonListener.onInputChanged(newKeys, oldKeys);
        }
        // Opens settings only on the press edge of menu: old 0x0 and new 0x100000 opens it, both
        // 0x100000 does not, so holding the button opens it once.
        if ((newKeys & ~oldKeys & MENU_MASK) != 0) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // the renderer is made once the size is known
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size change rebuilds the renderer from scratch, releasing the old one and its
        // overlay controls first.
        releaseRenderer();
        renderer = preferences.getBoolean("enableGL", false)
                ? new GlRenderer(holder) : new SurfaceRenderer(holder);
        renderer.setViewport(width, height);
        // The texture keeps the console's fixed size; its quad is placed at the layout's video
        // rectangle below.
        videoTexture = renderer.createTexture(Console.WIDTH, Console.HEIGHT, false);
        String shader = preferences.getString("shader", "none");
        TextureLoader loader = renderer.asTextureLoader();
        // A shader is tried only when one is chosen and the renderer offers a loader; its assets
        // come from a separate package's context.
        if (!"none".equals(shader) && loader != null) {
            try {
                loader.loadShaderFile(videoTexture, shader,
                        createPackageContext("com.zalvevik.shaderpack", 0).getAssets());
            } catch (PackageManager.NameNotFoundException e) {
                // the shader pack is not installed: no shader
            }
        }
        // Fetched anew on each surface change, since it depends on the size and on whether the
        // hardware keyboard is hidden; it must hold a video entry.
        Map<String, Rect> layout = new OverlayLayoutCache(romName, this).getLayout(width, height,
                DeviceCompat.isKeyboardHidden(getResources().getConfiguration()));
        videoQuad = renderer.prepare(null, new RectF(layout.get("video")), null, videoTexture);
        // Controls are laid out on this renderer, which is why releaseRenderer detaches them
        // before releasing it.
        touchController.layoutControls(renderer, layout);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseRenderer();
    }

    private void releaseRenderer() {
        if (renderer != null) {
            touchController.onDetach(renderer);
            renderer.release();
            renderer = null;
        }
    }

    private void runFrame() {
        // Between surfaceDestroyed and the next surfaceChanged the console does not advance.
        if (renderer == null) {
            return; // no display yet
        }
        // The console runs with the current keys first, so the buffer uploaded next holds this
        // frame; controls draw over the video before the swap, and rumble updates after it.
        console.runFrame(keys);
        renderer.clear(true);
        renderer.bindTexture(videoTexture);
        renderer.uploadPixels(console.getVideoBuffer());
        renderer.draw(videoQuad);
        touchController.draw(renderer);
        renderer.swapBuffers();
        if (rumbleListener != null) {
            rumbleListener.update();
        }
    }

    @Override
    public void setButtonListener(ButtonListener listener) {
        buttonListener = listener;
    }

    @Override
    public void setLightListener(LightListener listener) {
        lightListener = listener;
    }

    @Override
    public void setRumbleListener(RumbleListener listener) {
        rumbleListener = listener;
    }

    @Override
    public Console getConsole() {
        return console;
    }
}
