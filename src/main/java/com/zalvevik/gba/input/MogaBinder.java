package com.zalvevik.gba.input;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Initializes the MOGA controller. From Lollipop on, it uses reflection to inspect the MOGA controller and manually
 * bind to the MOGA pivot service.
 */
public class MogaBinder {
    public static void bindPivotService(Controller controller, Context context) {

        // On older versions the library's own init binds the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // API 21
            // Older Android versions use Controller.init()
            controller.init();
            return;
        }

        // Use reflection to get the controller fields
        Class controllerClass = controller.getClass();
        Field isBoundField;
        boolean isBound;
        Field serviceConnectionField;
        ServiceConnection serviceConnection;
        try {
            // Reading private fields ties this to the field names of the controller library; a
            // rename throws here.
            isBoundField = controllerClass.getDeclaredField("mIsBound");
            isBoundField.setAccessible(true);
            isBound = isBoundField.getBoolean(controller);

            serviceConnectionField = controllerClass.getDeclaredField("mServiceConnection");
            serviceConnectionField.setAccessible(true);
            serviceConnection = (ServiceConnection)serviceConnectionField.get(controller);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // No connection object means the controller cannot receive the service, so binding is
        // skipped.
        if (isBound || serviceConnection == null) {
            // Already bound or service is not defined
            return;
        }

        // Get default intent for the pivot service
        Intent serviceIntent = resolvePivotIntent(new Intent(IControllerService.class.getName()), context);
        if (serviceIntent == null) {
            // Thrown from the MogaInput constructor, so callers must handle a missing pivot app.
            throw new RuntimeException("MOGA pivot app is not installed.");
        }

        // Start the service
        context.startService(serviceIntent);

        // Bind to the service
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Finally, set a flag to indicate the binding
        try {
            // Marks the controller as bound so it will not bind again and will unbind on exit.
            isBoundField.setBoolean(controller, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static Intent resolvePivotIntent(Intent intent, Context context) {
        List<ResolveInfo> matches = context.getPackageManager().queryIntentServices(intent, 0);
        // Zero or several matching services are both treated as not installed, since an explicit
        // intent needs exactly one target.
        if (matches == null || matches.size() != 1) {
            return null; // not found
        }

        ServiceInfo serviceInfo = matches.get(0).serviceInfo;
        // Turns the action intent into an explicit one, required for binding services from
        // Lollipop on.
        return intent.setClassName(serviceInfo.packageName, serviceInfo.name);
    }

}
