/*
 * Runs the app in Robolectric as its start command: it draws the launcher, and optionally one
 * station screen, to PNG files. start() opens MainActivity, prints the list entries, and captures
 * the launcher. If a station is named, it finds that class in the launcher's class array, taps the
 * entry and registers binders for AudioService and AudioCacheService. It then builds the started
 * screen and pumps its started services through runServices before capturing it. The services map
 * keeps one instance per class, so bound and started calls reach the same service.
 */
package com.mivorio.dev130378.app157209;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric (the README's start command): opens the launcher,
 * prints its entries and writes target/launcher.png; with -Dstation=RadioNNNN it taps that
 * station's entry and writes target/RadioNNNN.png too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Class name to the single instance built for it; filled lazily by service().
     */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("entry " + i + ": " + list.getItemAtPosition(i));
        }
        capture(launcher, "target/launcher.png");

        // Defaults to empty, which stops after the launcher capture.
        String station = System.getProperty("station", "");
        if (!station.isEmpty()) {
            String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
            // The property names the simple class, e.g. -Dstation=Radio5164 looks up
            // "com.mivorio.dev130378.app157209.Radio5164".
            int position = Arrays.asList(classes).indexOf(MainActivity.class.getPackage().getName() + "." + station);
            if (position < 0) {
                throw new IllegalArgumentException("No launcher entry for " + station);
            }
            // Passes the position as the id too; the tap makes the launcher start the station's
            // activity, read back below.
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Application app = RuntimeEnvironment.getApplication();
            // The binders are registered before the screen is built, so its bindService calls in
            // setup receive these services.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    service(AudioService.class.getName()).onBind(null));
            ComponentName cache = new ComponentName(app, AudioCacheService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START").setComponent(cache), cache,
                    service(AudioCacheService.class.getName()).onBind(null));
            // setup() runs the screen through create, start and resume with the launcher's intent.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            runServices();
            System.out.println("opened " + activity.getTitle());
            capture(activity, "target/" + station + ".png");
        }
    }

    /** The host's part: hands each intent the app started to its service, until none is left. */
    private void runServices() throws Exception {
        // Idling comes first in each round, so queued main-thread work can start more services
        // before the next one is pulled.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // getDeclaredMethod looks only at the concrete class, so the service must declare
                // onHandleIntent itself; it is called on this thread.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags 0 and start id 1 for every intent.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private Service service(String className) throws ClassNotFoundException {
        Service service = services.get(className);
        if (service == null) {
            // Created once with onCreate run, then reused for every later intent of that class.
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    private static void capture(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the screen must be set up before capture.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With native graphics mode, drawing fills the bitmap with the rendered pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
