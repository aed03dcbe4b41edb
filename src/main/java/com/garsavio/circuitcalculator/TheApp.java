/*
 * Holds app-wide static state: the application context, the chosen theme name and a fixed array of
 * eight favourite stages. onCreate fills these from the "CircuitCalculator" preferences, so every
 * static helper that reads appContext must run after it. The lifecycle callbacks apply the saved
 * screen orientation to each new activity. They also reapply the drawing theme whenever the app
 * returns to the foreground, but not when an activity is only being recreated after a
 * configuration change. encodeObject and decodeObject turn serializable objects into Base64
 * strings and back; the favourites are read this way from the "Fav" key.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import drawing.Shape;
import model.Indexed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public final class TheApp extends Application implements Application.ActivityLifecycleCallbacks
{
  /**
   * Pairs a stage with an optional display name; it is serializable so the favourites array can be
   * stored as one encoded string.
   */
  static final class FavoriteStage implements Serializable
  {
    private final Indexed stage;
    private final String name;

    FavoriteStage(Indexed stage, String name)
    {
      this.stage = stage;
      this.name = name;
    }

    /**
     * Equal only when the stages are equal and the names are both null or equal. The same stage
     * under a different name therefore counts as a different favourite. A null argument gives
     * false.
     */
    private boolean sameAs(FavoriteStage other)
    {
      return other != null && stage.equals(other.stage) &&
             (name == null ? other.name == null : name.equals(other.name));
    }

    /**
     * onCreate throws away the whole favourites array if any entry fails this check.
     */
    public final boolean isValid()
    {
      return stage != null;
    }

    final Indexed getStage()
    {
      return stage;
    }

    @Override
    public final String toString()
    {
      // Gives "name [stage]" when there is a name, otherwise just the stage text.
      return name != null ? name + " [" + stage.toString() + "]" : stage.toString();
    }

    final String getName()
    {
      return name;
    }
  }

  /**
   * Set in onCreate; static helpers that read it throw a NullPointerException if they are called
   * earlier.
   */
  private static Context appContext;
  private static String theme = "HoloLight";
  private static FavoriteStage[] favorites;

  /**
   * Number of activities that are started and not yet stopped; it returns to 0 when the app goes
   * to the background.
   */
  private int startedCount = 0;
  /**
   * Whether the most recently stopped activity was stopping for a configuration change.
   */
  private boolean changingConfigs = false;

  public TheApp()
  {
    super();
  }

  /**
   * Resolves "DayNight" to a concrete name from the current night mode and API level. For example,
   * in night mode on API 21 or higher it gives "MaterialDark", and on API 19 it gives "HoloDark".
   * Any other name is returned as stored.
   */
  public static String currentThemeName()
  {
    if ("DayNight".equals(theme))
    {
      if ((appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
          Configuration.UI_MODE_NIGHT_YES)
        return Build.VERSION.SDK_INT >= 21 ? "MaterialDark" : "HoloDark";
      return Build.VERSION.SDK_INT >= 21 ? "MaterialLight" : "HoloLight";
    }
    return theme;
  }

  /**
   * Material themes fall back to their Holo equivalents below API 21, and unknown names get the
   * light default.
   */
  public static int themeResId()
  {
    switch (theme)
    {
      case "MaterialDark":
        return Build.VERSION.SDK_INT >= 21 ? R.style.MyMaterialDark : R.style.MyHoloDark;
      case "MaterialLight":
        return Build.VERSION.SDK_INT >= 21 ? R.style.MyMaterialLight : R.style.MyHoloLight;
      case "HoloDark":
        return R.style.MyHoloDark;
      case "HoloLight":
        return R.style.MyHoloLight;
      case "Light":
        return R.style.MyDefaultLight;
      case "Dark":
        return R.style.MyDefaultDark;
      case "DayNight":
        if ((appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES)
          return Build.VERSION.SDK_INT >= 21 ? R.style.MyMaterialDark : R.style.MyHoloDark;
        return Build.VERSION.SDK_INT >= 21 ? R.style.MyMaterialLight : R.style.MyHoloLight;
      default:
        return Build.VERSION.SDK_INT >= 21 ? R.style.MyMaterialLight : R.style.MyHoloLight;
    }
  }

  public static String getThemeName()
  {
    return theme;
  }

  public static Resources appResources()
  {
    return appContext.getResources();
  }

  public static String loadString(int id)
  {
    return appContext.getResources().getString(id);
  }

  public static String formatString(int id, Object... args)
  {
    return appContext.getResources().getString(id, args);
  }

  public static String getStringByName(String name)
  {
    Resources resources = appContext.getResources();
    int id = resources.getIdentifier(name, "string", appContext.getPackageName());
    // getIdentifier returns 0 when no string has that name, so the name itself is returned
    // instead.
    return id != 0 ? resources.getString(id) : name;
  }

  public static File storageDir()
  {
    File dir = null;
    // Uses the app's external files directory only when storage is mounted and the directory is
    // available; otherwise it uses internal storage.
    if ("mounted".equals(Environment.getExternalStorageState()))
      dir = appContext.getExternalFilesDir(null);
    return dir != null ? dir : appContext.getFilesDir();
  }

  public static String sanitizeFileName(String name)
  {
    // Replaces each of the characters \ / : * ? " < > | with "-", so "a/b:c" becomes "a-b-c".
    return name.replaceAll("[\\\\/:*?\"<>|]", "-");
  }

  public static int savedOrientation()
  {
    return appContext.getSharedPreferences("CircuitCalculator", MODE_PRIVATE).getInt("Orientation",
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  // True for landscape orientations; a sensor-driven orientation follows the current configuration.
  public static boolean isOrientationFixed()
  {
    // Portrait and any other stored value fall to the default case and give false.
    switch (savedOrientation())
    {
      case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
        return true;

      default:
        return false;
    }
  }

  public static boolean isLargeScreen()
  {
    // The size bits are ordered, so both large and extra-large layouts pass.
    return (appContext.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static FavoriteStage[] getFavorites()
  {
    return favorites;
  }

  /**
   * Keeps the favourites most recent first. An equal entry already at slot 0 is left as it is, and
   * an equal entry further down is moved to the front. Otherwise everything shifts down one place
   * and the last slot is dropped. For example, adding C to [A,B,C,…] gives [C,A,B,…].
   */
  public static void addFavorite(Indexed stage, String name)
  {
    FavoriteStage stg = new FavoriteStage(stage, name);

    // When slot 0 is empty the new entry simply takes it and nothing is shifted.
    if (favorites[0] != null)
    {
      if (stg.sameAs(favorites[0]))
        return;

      for (int i = 1; i < favorites.length; ++i)
      {
        if (stg.sameAs(favorites[i]))
        {
          // Moves slots 0..i-1 down by one, overwriting the matching entry at i; System.arraycopy
          // copies correctly even though the ranges overlap.
          System.arraycopy(favorites, 0, favorites, 1, i);
          favorites[0] = stg;
          return;
        }
      }

      System.arraycopy(favorites, 0, favorites, 1, favorites.length - 1);
    }
    favorites[0] = stg;
  }

  public static void clearFavorites()
  {
    Arrays.fill(favorites, null);
  }


  /**
   * A null or empty input, bad Base64, a stream error or an unknown class all end in an
   * IOException with no cause attached.
   */
  public static Serializable decodeObject(String string) throws IOException
  {
    if (string == null || string.isEmpty())
      throw new IOException();

    Serializable result;
    try (ObjectInputStream objectInput = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, 0))))
    {
      result = (Serializable)objectInput.readObject();
    }
    catch (Exception e)
    {
      throw new IOException();
    }
    return result;
  }

  /**
   * Returns "" for null input and null when serialization fails, so callers can tell those two
   * cases apart.
   */
  public static String encodeObject(Serializable o)
  {
    if (o == null)
      return "";

    ObjectOutputStream objectOut = null;
    try
    {
      ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
      objectOut = new ObjectOutputStream(arrayOut);
      objectOut.writeObject(o);
      byte[] serialized = arrayOut.toByteArray();
      return Base64.encodeToString(serialized, 0);
    }
    catch (Exception eignored)
    {
      return null;
    }
    finally
    {
      if (objectOut != null)
        try
        {
          objectOut.close();
        }
        catch (IOException eignored)
        {
        }
    }
  }

  /**
   * Unknown names and null fall back to MaterialLight on API 21 or higher, and to HoloLight below.
   */
  private static String validThemeName(String name)
  {
    if (name != null)
      switch (name)
      {
        case "MaterialDark":
        case "MaterialLight":
        case "HoloDark":
        case "HoloLight":
        case "Dark":
        case "Light":
        case "DayNight":
          return name;
      }
    return Build.VERSION.SDK_INT >= 21 ? "MaterialLight" : "HoloLight";
  }


  public static void saveOrientation(int orientation)
  {
    SharedPreferences.Editor editor = appContext.getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit();
    editor.putInt("Orientation", orientation);
    // commit writes synchronously, so the value is stored before the method returns.
    editor.commit();
  }

  public static void setThemeName(String name)
  {
    // The name is stored as given; only the load in onCreate passes it through validThemeName.
    SharedPreferences.Editor editor = appContext.getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit();
    editor.putString("Theme", name);
    editor.commit();
    theme = name;
  }


  /* Application methods */

  @Override
  public final void onCreate()
  {
    super.onCreate();

    // Ends the process with status 1 on an uncaught exception from any thread, replacing the
    // default handler.
    Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
    {
      @Override
      public final void uncaughtException(Thread thread, Throwable e)
      {
        System.exit(1);
      }
    };
    Thread.setDefaultUncaughtExceptionHandler(handler);

    // Must come before the try block, since themeResId and currentThemeName read appContext.
    appContext = getApplicationContext();

    // On first run "Fav" is missing, so decodeObject throws and is caught here, leaving favorites
    // null. Theme steps that already ran stay applied.
    try
    {
      SharedPreferences prefs = getSharedPreferences("CircuitCalculator", Context.MODE_PRIVATE);
      theme = validThemeName(prefs.getString("Theme", null));
      setTheme(themeResId());
      Shape.applyTheme(currentThemeName());
      favorites = (FavoriteStage[])decodeObject(prefs.getString("Fav", null));
    }
    catch (Exception eignored)
    {
    }

    // Normalises the array to eight slots: null becomes a new empty array, and any other length is
    // truncated or padded with nulls, so 5 entries gain 3 trailing nulls.
    if (favorites == null)
      favorites = new FavoriteStage[8];
    else if (favorites.length != 8)
      favorites = Arrays.copyOf(favorites, 8);
    // A single entry without a stage resets every favourite.
    for (FavoriteStage stage : favorites)
      if (stage != null && !stage.isValid())
      {
        favorites = new FavoriteStage[8];
        break;
      }

    registerActivityLifecycleCallbacks(this);
  }


  /* ActivityLifecycleCallbacks */

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState)
  {
    // Uses the same key and default as savedOrientation, so every activity opens with the stored
    // orientation.
    activity.setRequestedOrientation(getSharedPreferences("CircuitCalculator", MODE_PRIVATE).getInt("Orientation",
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
  }

  @Override
  public final void onActivityDestroyed(Activity activity)
  {}

  @Override
  public final void onActivityPaused(Activity activity)
  {}

  @Override
  public final void onActivityResumed(Activity activity)
  {}

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState)
  {}

  @Override
  public final void onActivityStarted(Activity activity)
  {
    startedCount += 1;
    // The count going from 0 to 1 without a preceding configuration change means the app has come
    // back to the foreground, so the drawing theme is reapplied for the current night mode.
    if (startedCount == 1 && !changingConfigs)
      Shape.applyTheme(currentThemeName());
  }

  @Override
  public final void onActivityStopped(Activity activity)
  {
    // Recorded before the count drops, so the start of the recreated activity can tell that it
    // should skip reapplying the theme.
    changingConfigs = activity.isChangingConfigurations();
    startedCount -= 1;
  }
}
