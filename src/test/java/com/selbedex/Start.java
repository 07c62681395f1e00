package com.selbedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Starts the launcher activity under Robolectric, prints its texts, writes a PNG. */
public class Start {
  public static void main(String[] args) {
    long t0 = System.nanoTime();
    Result r = new JUnitCore().run(Run.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.out.printf("started in %.1f s%n", (System.nanoTime() - t0) / 1e9);
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Run {
    @Test public void start() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // Let bindService() reach the app's own services, as on a device.
      ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
      Map<String, Service> running = new HashMap<>();
      for (ServiceInfo si : services == null ? new ServiceInfo[0] : services) {
        Intent i = new Intent().setClassName(app, si.name);
        Service s = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), i).create().get();
        running.put(si.name, s);
        IBinder b = s.onBind(i);
        if (b == null) continue;
        // bindService() matches the whole intent: the plain one and the actions the screens bind with.
        for (String action : new String[] {null, "com.selbedex.audio.action.START", "com.selbedex.audio.action.PLAY"}) {
          Intent bind = new Intent(i).setAction(action);
          shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), b);
        }
      }
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      Activity a = Robolectric.buildActivity(cls, launch).setup().get();
      // Hand the started intents to their services, as the host would, until the screen is idle.
      for (int n = 0; n < 20; n++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) break;
        // Robolectric records bindService() intents here too; the plain ones carry no action.
        if (next.getAction() == null) continue;
        Service s = running.get(next.getComponent().getClassName());
        if (s instanceof IntentService) {
          Method handle = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
          handle.setAccessible(true);
          handle.invoke(s, next);
        } else if (s != null) {
          s.onStartCommand(next, 0, n + 1);
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      View root = a.getWindow().getDecorView();
      System.out.println("== " + cls.getName());
      dump(root);
      Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      root.draw(canvas);
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (!d.isShowing()) continue;
        View dv = d.getWindow().getDecorView();
        System.out.println("== dialog");
        dump(dv);
        canvas.save();
        canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
        dv.draw(canvas);
        canvas.restore();
      }
      String out = System.getProperty("screenshot", "target/screenshot.png");
      try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
      System.out.println("screenshot: " + out + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    static void dump(View v) {
      if (v.getVisibility() == View.GONE) return; // the closed drawer is INVISIBLE: its rows are printed too
      if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
      if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
  }
}
