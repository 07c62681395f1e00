/*
 * A command-line entry point that runs Run under JUnitCore, prints each failure's trace and the
 * elapsed time, and exits with 0 only on success. Run boots the app's launcher activity under
 * Robolectric with native graphics. It first builds every declared service and registers its
 * binder for bindService. After the launch it passes started-service intents to those services
 * while idling the main looper. Last, it prints the visible texts of the window and of any showing
 * dialogs and draws all of them into one PNG. Services are wired before the activity is built
 * because the screens bind while starting.
 */
package com.selbedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts the launcher activity under Robolectric, prints its texts, writes a PNG. */
public class Start {
  public static void main(String[] args) {
    long t0 = System.nanoTime();
    Result r = new JUnitCore().run(Run.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    // Nanoseconds are scaled to seconds, so 3_200_000_000 prints "started in 3.2 s".
    System.out.printf("started in %.1f s%n", (System.nanoTime() - t0) / 1e9);
    // Exit status 0 means the single test passed, 1 means it failed.
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(shadows = Run.BindNotingContextImpl.class)
  public static class Run {
    @Test public void start() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // MediaPlayer gets media only from a data source that answers, as on a device.
      ShadowMediaPlayer.setMediaInfoProvider(source -> answers(source) ? new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0) : null);
      // Let bindService() reach the app's own services, as on a device.
      ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
      // Keyed by class name, so a started intent is routed to the same instance that was bound.
      Map<String, Service> running = new HashMap<>();
      // The services array is null when the manifest declares none; an empty array keeps the loop
      // valid.
      for (ServiceInfo si : services == null ? new ServiceInfo[0] : services) {
        Intent i = new Intent().setClassName(app, si.name);
        // Each service is created once here and reused for both binds and starts.
        Service s = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), i).create().get();
        running.put(si.name, s);
        IBinder b = s.onBind(i);
        // A service with no binder cannot be bound but stays in running so it can still be
        // started.
        if (b == null) continue;
        // bindService() matches the whole intent: the plain one and the actions the screens bind with.
        for (String action : new String[] {null, "com.selbedex.audio.action.START", "com.selbedex.audio.action.PLAY"}) {
          // A copy of the base intent with the given action; the null entry covers binding with no
          // action.
          Intent bind = new Intent(i).setAction(action);
          shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), b);
        }
      }
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      // The launch intent's component names the activity class to build.
      Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      // setup() carries the activity through create, start, resume and making it visible.
      Activity a = Robolectric.buildActivity(cls, launch).setup().get();
      // Hand the started intents to their services, as the host would, until the screen is idle.
      for (int n = 0; n < 20; n++) {
        // Each round advances the main-looper clock by 100 ms, so 20 rounds run at most two
        // simulated seconds of posted and delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(app).getNextStartedService();
        // An empty queue means the screen has started nothing more, which ends the loop early.
        if (next == null) break;
        // Robolectric records bindService() intents here too: a bind is not a start.
        if (BindNotingContextImpl.binds.remove(next)) continue;
        // Null when no declared service has this class name; such an intent is skipped.
        Service s = running.get(next.getComponent().getClassName());
        if (s instanceof IntentService) {
          // onHandleIntent is protected and is looked up on the concrete class. It is invoked here
          // on the test thread, so its work is done before the next idle.
          Method handle = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
          handle.setAccessible(true);
          handle.invoke(s, next);
        } else if (s != null) {
          // The start id n + 1 gives each round a distinct id: 1, 2, 3 and so on.
          s.onStartCommand(next, 0, n + 1);
        }
      }
      // Runs what is still queued without moving the clock.
      shadowOf(Looper.getMainLooper()).idle();
      View root = a.getWindow().getDecorView();
      System.out.println("== " + cls.getName());
      dump(root);
      // The bitmap is sized to the laid-out window, and dialogs are painted onto it afterwards.
      Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      root.draw(canvas);
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        // The shadow lists each dialog that was ever shown, so ones already dismissed are skipped.
        if (!d.isShowing()) continue;
        View dv = d.getWindow().getDecorView();
        System.out.println("== dialog");
        dump(dv);
        canvas.save();
        // Centres the dialog: a 1080-px window and an 800-px dialog give a shift of 140.
        canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
        dv.draw(canvas);
        // Undoes the shift so each dialog is centred from the origin again.
        canvas.restore();
      }
      // The "screenshot" system property overrides the output path.
      String out = System.getProperty("screenshot", "target/screenshot.png");
      try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
      System.out.println("screenshot: " + out + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    /** A URL that sends its first bytes, a file that exists, or an asset (a file descriptor). */
    static boolean answers(DataSource source) {
      String s = null;
      try {
        // The source string sits in DataSource's private field, so reflection reads it.
        Field f = DataSource.class.getDeclaredField("dataSource");
        f.setAccessible(true);
        s = (String) f.get(source);
        if (s.startsWith("http://") || s.startsWith("https://")) {
          HttpURLConnection c = (HttpURLConnection) new URL(s).openConnection();
          c.setConnectTimeout(2000);
          c.setReadTimeout(2000);
          // Two-second timeouts keep a silent server from stalling the player. A 404 makes
          // getInputStream throw, and the catch then returns false.
          try (InputStream in = c.getInputStream()) { return in.read() != -1; } finally { c.disconnect(); }
        }
        // a file path, or an asset's file descriptor
        return !s.startsWith("/") || new File(s).exists();
      } catch (Exception e) {
        // Any failure, including a missing field or a null string, counts as "no media" and is
        // logged with the source.
        System.err.println("no media from " + s + ": " + e);
        return false;
      }
    }

    /** Notes the intents of bindService(), which Robolectric records among the started services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindNotingContextImpl extends ShadowContextImpl {
      static final List<Intent> binds = new ArrayList<>();

      @Implementation
      @Override
      protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Recorded before delegating, so the start loop can recognise and drop this intent.
        binds.add(service);
        return super.bindService(service, conn, flags);
      }
    }

    static void dump(View v) {
      if (v.getVisibility() == View.GONE) return; // the closed drawer is INVISIBLE: its rows are printed too
      // Only non-empty texts are printed, indented by two spaces.
      if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
      // Children are visited depth-first in child order, so the output follows the view tree.
      if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
  }
}
