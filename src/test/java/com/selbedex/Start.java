package com.selbedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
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
      for (ServiceInfo si : services == null ? new ServiceInfo[0] : services) {
        Intent i = new Intent().setClassName(app, si.name);
        IBinder b = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), i).create().get().onBind(i);
        if (b != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, si.name), b);
      }
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      Activity a = Robolectric.buildActivity(cls, launch).setup().get();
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
