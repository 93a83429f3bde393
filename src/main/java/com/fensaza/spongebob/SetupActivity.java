/*
 * A launcher activity presents a menu of pages (main, play, import, saves, settings, engine room,
 * tools, about) on a LauncherView and a second LauncherBottom panel with a save card, box art and
 * settings dials. The string mPage records which page is showing, and activate routes a chosen row
 * through the switch for that page. Settings live in two SharedPreferences files, "settings" and
 * "spongebob"; applySetting is the one writer shared by menu rows and bottom dials. Document
 * pickers report back through onActivityResult by request code. CD-image import, HD-pack install
 * and zip export run on worker threads that post progress and results through the main-looper
 * handler, while the importing flag blocks menu input and Back.
 */
package com.fensaza.spongebob;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SetupActivity extends Activity {

  /**
   * Box art is kept under this name in internal storage; storeArt writes a ".tmp" sibling first
   * and renames it over this file, and loadArt decodes it.
   */
  static final String ART_FILE = "boxart.jpg";

  private LauncherView launcher;
  private LauncherBottom bottom;
  private LauncherSound sound;
  /**
   * Each show* method sets this key before drawing, and activate, onResume and onBackPressed
   * branch on it, so a new page needs a matching case in activate.
   */
  private String mPage = "main";
  /**
   * lastThumb is the last save's thumbnail, reused by fillBottom so the bottom panel shows the
   * same card without decoding it again.
   */
  private Bitmap art, lastThumb;
  /**
   * importing is set on the UI thread when an ISO import or HD install starts, and cleared only in
   * the runnable the worker posts back; reducedMotion is refreshed in every onResume.
   */
  private boolean importing, reducedMotion;

  /**
   * widescreen() reduces the stored value modulo 4, so this array needs exactly one label for each
   * of the values 0 to 3.
   */
  private static final String[] WIDESCREEN = {
    "Fill", "Side panels", "Stretch", "Off"
  };

  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to decide which
   * handler receives the picked or created document.
   */
  private static final int PICK_ISO = 1;
  private static final int EXPORT_ALL = 2;
  private static final int EXPORT_ONE = 3;
  private static final int IMPORT_ZIP = 4;
  private static final int PICK_ART = 5;
  private static final int PICK_HD = 6;

  /**
   * lastSave is null when no save exists; exportOne holds the save file chosen in chooseExport
   * until the EXPORT_ONE result arrives.
   */
  private SaveFiles.Info lastSave;
  private String exportOne;

  /**
   * Worker threads post status updates, toasts and dialogs here so that views are only touched on
   * the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getExternalFilesDir can return null, and gameDir falls back to internal storage in that
    // case.
    File ext = getExternalFilesDir(null);
    if (ext != null) ext.mkdirs();
    // The launcher reports the index of the chosen row on the current page, which activate
    // interprets according to mPage.
    launcher = new LauncherView(this, new LauncherView.Actions() {
      @Override public void select(int row) { activate(row); }
      @Override public void back() { onBackPressed(); }
    });
    setContentView(launcher);
    // A failure to set up sounds leaves sound null, which onDestroy checks before releasing.
    try {
      sound = new LauncherSound(this);
      launcher.setSounds(sound);
    } catch (RuntimeException e) {
      sound = null;
    }
    // The bottom panel reports dial indices rather than rows, and its Back does nothing;
    // LauncherBottom calls fillBottom whenever it needs its content.
    bottom = new LauncherBottom(this, new LauncherView.Actions() {
      @Override public void select(int dial) { turnDial(dial); }
      @Override public void back() { }
    }, new LauncherBottom.Fill() {
      @Override public void fill(LauncherView v) { fillBottom(v); }
    });
    // Art and the last save are loaded before showMain so that the first page drawn already has
    // its card and picture.
    loadArt();
    refreshSave();
    showMain();
    launcher.requestFocus();
  }

  @Override protected void onResume() {
    super.onResume();
    // Disabling animations makes this read 0 — then we don't animate either.
    float scale = 1f;
    try {
      scale = Settings.Global.getFloat(getContentResolver(), "animator_duration_scale", 1f);
    } catch (RuntimeException ignored) { }
    reducedMotion = scale == 0f;
    launcher.setReducedMotion(reducedMotion);
    // Saves may have changed while the activity was in the background, so the card is rebuilt, and
    // the play page is redrawn because its wording depends on whether a save exists.
    refreshSave();
    if (mPage.equals("play")) showPlay();
    bottom.resume(panelOn());
    bottom.refresh();
  }

  @Override protected void onPause() {
    // The bottom panel is paused before the activity itself pauses, mirroring the resume order in
    // onResume.
    bottom.pause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    if (sound != null) sound.release();
    super.onDestroy();
  }

  /**
   * SaveFiles.last returns null when there is no save; in that case the card is cleared with empty
   * texts and chapter 0.
   */
  private void refreshSave() {
    lastSave = SaveFiles.last(new File(gameDir(), "saved"),
        new File(getFilesDir(), "settings.cfg"),
        new File(gameDir(), "settings.cfg"));
    lastThumb = lastSave != null ? lastSave.bitmap() : null;
    if (lastSave != null) {
      launcher.setCard(lastThumb,
                       "Chapter " + lastSave.chapter(), lastSave.place(),
                       "Saved " + lastSave.date(), lastSave.chapter());
    } else {
      launcher.setCard(null, null, null, null, 0);
    }
  }

  private void loadArt() {
    File f = new File(getFilesDir(), ART_FILE);
    // decodeFile yields null for a file it can't decode, which the settings page and chooseArt
    // treat the same as having no art.
    art = f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    launcher.setArt(art);
    // bottom is still null when loadArt runs before the bottom panel is created, hence the check.
    if (bottom != null) bottom.refresh();
  }

  /**
   * The install, the saved folder and the HD pack all live under this "game" folder, on external
   * storage when available.
   */
  private File gameDir() {
    File ext = getExternalFilesDir(null);
    return new File(ext != null ? ext : getFilesDir(), "game");
  }

  /**
   * The game counts as installed only when sb2.exe can be opened and yields at least one byte.
   */
  private boolean installed() { return canRead(new File(gameDir(), "sb2.exe")); }

  private static boolean canRead(File f) {
    // read() returns -1 for an empty file, so an empty or unreadable file gives false rather than
    // an exception.
    try (InputStream in = new FileInputStream(f)) { return in.read() >= 0; }
    catch (IOException | SecurityException e) { return false; }
  }

  private void play(boolean crashTest) {
    Intent i = new Intent(this, SpongeActivity.class);
    if (crashTest) i.putExtra(SpongeActivity.EXTRA_CRASH_TEST, true);
    startActivity(i, onTopScreen());
  }

  /** Launch options that put an activity on display 0, or null where unsupported. */
  static Bundle onTopScreen() {
    // setLaunchDisplayId needs API 26; a null bundle makes startActivity use the default launch
    // options.
    if (Build.VERSION.SDK_INT < 26) return null;
    try {
      return ActivityOptions.makeBasic().setLaunchDisplayId(0).toBundle();
    } catch (RuntimeException e) {
      return null;
    }
  }

  private void showMain() {
    mPage = "main";
    // Rows 0 to 5 open pages in activate; the final Quit row falls to the default branch there and
    // finishes the activity.
    launcher.page(0, "Welcome aboard",
        installed() ? "Ready to set sail" : "Your adventure awaits",
        installed() ? "Game files installed.\nChoose Play to begin."
                    : "Import your own CD image\nto begin your adventure.",
        new String[] {"Play", "Import game", "Saves", "Settings", "Engine room", "About", "Quit"});
  }

  // IDs: 0 Start, 1 Back.
  private void showPlay() {
    mPage = "play";
    // Whether a save exists picks the subtitle and hint, so this page has to be redrawn after
    // refreshSave.
    boolean resume = lastSave != null;
    launcher.page(1, "Set sail",
        resume ? "Welcome back, captain" : "Adventure on the horizon",
        resume ? "Choose Resume in the game's menu to carry on."
               : "Start the game and choose\na new adventure.",
        new String[] {installed() ? "Start game" : "Import game files first", "Back"});
    launcher.withCard();
  }

  /** The stored bottom-screen panel setting. */
  private boolean panelOn() { return CompanionPanel.wanted(getSharedPreferences("spongebob", 0), true); }

  /**
   * Default 0 means Panel and 1 means Touchpad, matching the labels built in showSettings and
   * fillBottom.
   */
  private int bottomMode() { return getSharedPreferences("spongebob", MODE_MULTI_PROCESS).getInt("bottom_mode", 0); }

  private boolean panelFocusable() {
    return getSharedPreferences("spongebob", MODE_MULTI_PROCESS).getBoolean("panel_focusable", false);
  }

  /**
   * floorMod keeps the stored value in 0 to 3 even if it is out of range: 5 reads as 1 and -1
   * reads as 3.
   */
  private int widescreen() { return Math.floorMod(getSharedPreferences("settings", 0).getInt("widescreen", 0), 4); }

  private boolean padCursor() { return getSharedPreferences("settings", 0).getBoolean("pad_cursor", true); }

  /**
   * Same reduction as widescreen(); the result indexes LauncherView.CURSORS, which therefore needs
   * entries for 0 to 3.
   */
  private int cursor() { return Math.floorMod(getSharedPreferences("settings", 0).getInt("cursor", 0), 4); }

  // IDs: 0 Widescreen, 1 Panel, 2 Bottom screen, 3 Focus, 4 Right-stick
  // cursor, 5 Cursor, 6 Art, 7 Back.
  private void showSettings() {
    // Rows 0 to 5 use the same ids as applySetting; rows 6 and 7 are caught in activate before
    // reaching it.
    mPage = "settings";
    launcher.page(2, "Captain's settings", "Make yourself at home",
        "Choices apply on next launch.\nTouchpad: bottom screen moves the cursor.\nPanel window: only if bottom touch fails.",
        new String[] {
          "Widescreen: " + WIDESCREEN[widescreen()],
          "Bottom-screen panel: " + (panelOn() ? "On" : "Off"),
          "Bottom screen: " + (bottomMode() == 1 ? "Touchpad" : "Panel"),
          "Panel window: " + (panelFocusable() ? "Takes focus" : "Safe (default)"),
          "Right-stick cursor: " + (padCursor() ? "On" : "Off"),
          "Cursor: " + LauncherView.CURSORS[cursor()],
          "Box art: " + (art != null ? "Your picture" : "Pick an image"),
          "Back"});
  }

  private boolean hdOn() { return getSharedPreferences("settings", 0).getBoolean("hd_bg", true); }

  /** HD pack summary for the Tools menu; null when nothing has been installed. */
  private String hdInfo() {
    // With no HD pack counted this returns null, and showTools prints "No HD pack installed"
    // instead.
    File game = gameDir();
    if (HdPack.count(game) == 0) return null;
    File[] scenes = new File(game, "hd/sceneart").listFiles();
    int n = 0;
    // Only subfolders of hd/sceneart count as scenes; plain files there are skipped.
    if (scenes != null) for (File f : scenes) if (f.isDirectory()) ++n;
    long bytes = treeSize(new File(game, "hd"));
    // Sizes from 1 MB (1,048,576 bytes) up print with one decimal, e.g. 5,767,168 bytes gives "5.5
    // MB"; below that whole KB are used, e.g. 500,000 bytes gives "488 KB".
    return n + (n == 1 ? " scene, " : " scenes, ")
        + (bytes >= 1 << 20 ? String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
                            : bytes / 1024 + " KB");
  }

  private static long treeSize(File f) {
    // listFiles returns null for a plain file or a missing path, so the recursion ends there with
    // length(), which is 0 for a missing path.
    File[] kids = f.listFiles();
    if (kids == null) return f.length();
    long n = 0;
    for (File k : kids) n += treeSize(k);
    return n;
  }

  // IDs: 0 Share log, 1 Touch test, 2 Version, 3 Reset, 4 Crash test,
  // 5 Reinstall, 6 Tools, 7 Back.
  private void showTest() {
    // Row 2 only shows the version; activate ignores it.
    mPage = "test";
    launcher.page(3, "Engine room", "Tools & diagnostics",
        "Logs include the current\nand previous run.",
        new String[] {"Share log", "Touch test", "App version: " + versionText(),
                      "Reset settings", "Crash test", "Reinstall from CD image",
                      "Tools", "Back"});
  }

  // IDs: 0 Model viewer, 1 Scene explorer, 2 HD backgrounds, 3 Pick HD pack,
  // 4 Remove HD pack, 5 Back.
  private void showTools() {
    // The HD backgrounds row is toggled through applySetting id 6, and its label is rebuilt from
    // hdOn().
    mPage = "tools";
    String hd = hdInfo();
    launcher.page(4, "Tools", "Assets & HD pack",
        "Browse the game's models and scenes.\n"
        + (hd != null ? "HD pack installed: " + hd + "." : "No HD pack installed.")
        + "\nHD changes apply on next launch.",
        new String[] {"Model viewer", "Scene explorer",
                      "HD backgrounds: " + (hdOn() ? "On" : "Off"),
                      "HD pack: Install (.zip)", "HD pack: Remove", "Back"});
  }

  private void showAbout() {
    mPage = "about";
    // Rows are Version (0), Licences (1) and Back (2); activate does nothing for row 0.
    launcher.page(1, "About this voyage", "An independent engine port",
        "Original launcher shapes.\nBring your own game files.",
        new String[] {"Version: " + versionText(), "Open-source licences", "Back"});
  }

  // IDs: 0 Export all, 1 Export one, 2 Import, 3 Back.
  private void showSaves() {
    mPage = "saves";
    // The count sets the subtitle: 0 gives "No saves on board yet", 1 gives "1 save on board", and
    // 3 gives "3 saves on board".
    int n = SaveFiles.list(new File(gameDir(), "saved"), false).size();
    launcher.page(2, "Ship's locker",
        n == 0 ? "No saves on board yet"
               : n == 1 ? "1 save on board" : n + " saves on board",
        "Export makes one .zip where you choose.\n"
        + "Import shows every save before anything is replaced.",
        new String[] {"Export all saves (.zip)", "Export one save",
                      "Import saves (.zip)", "Back"});
  }

  private void showLicences() {
    // Each name must match a file in the app's assets under "licenses/".
    final String[] files = {"SDL2-zlib.txt", "gl4es-MIT.txt", "unshield-MIT.txt",
                            "OMT-LGPL-2.1.txt", "HIDAPI-BSD.txt"};
    new AlertDialog.Builder(this).setTitle("Open-source licences")
      .setItems(files, (d, which) -> {
        try (InputStream in = getAssets().open("licenses/" + files[which])) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[4096];
          // The loop copies 4 KB at a time until read returns -1 at the end of the asset.
          for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
          TextView v = new TextView(this);
          // The licence text is decoded as UTF-8 and shown in a scrollable dialog on top of the
          // list.
          v.setText(out.toString("UTF-8"));
          v.setPadding(24, 24, 24, 24);
          ScrollView scroll = new ScrollView(this);
          scroll.addView(v);
          new AlertDialog.Builder(this).setTitle(files[which]).setView(scroll)
            .setPositiveButton("Close", null).show();
        } catch (IOException e) {
          // A missing or unreadable asset shows its exception message in a toast, leaving the list
          // dialog in place.
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
      })
      .setNegativeButton("Back", null).show();
  }

  /** Handle the chosen row on the current page. */
  private void activate(int row) {
    if (importing) return; // an import or HD install is running; don't touch it
    switch (mPage) {
      case "main":
        switch (row) {
          case 0: showPlay(); break;
          case 1: showImport(); break;
          case 2: showSaves(); break;
          case 3: showSettings(); break;
          case 4: showTest(); break;
          case 5: showAbout(); break;
          // The default branch covers row 6 (Quit) and any other index.
          default: finish(); break;
        }
        break;
      case "play":
        if (row == 1) { showMain(); break; }
        // Any row other than Back starts the game, or sends the user to the import page when it
        // isn't installed.
        if (installed()) play(false); else showImport();
        break;
      case "import":
        if (row == 0) pickIso(); else showMain();
        break;
      case "saves":
        switch (row) {
          case 0: exportAll(); break;
          case 1: chooseExport(); break;
          case 2: pickZip(); break;
          default: showMain(); break;
        }
        break;
      case "settings":
        // Row 6 here is Box art, but applySetting id 6 is HD backgrounds, so rows 6 and 7 must be
        // handled before the call.
        if (row == 7) { showMain(); break; }
        if (row == 6) { chooseArt(); break; }
        applySetting(row);
        showSettings();                      // labels show the new values
        launcher.focusRow(row);              // back on the row you chose
        bottom.refresh();
        break;
      case "test":
        switch (row) {
          case 0: shareLog(); break;
          case 1: // touch test
            startActivity(new Intent(this, TouchTestActivity.class), onTopScreen());
            break;
          case 2: break; // version row is informational
          case 3: resetSettings(); break;
          case 4: if (installed()) play(true); else showImport(); break;
          case 5: showImport(); break;
          case 6: showTools(); break;
          default: showMain(); break;
        }
        break;
      case "tools":
        switch (row) {
          case 0: viewAssets("models"); break;
          case 1: viewAssets("scene"); break;
          case 2:
            // Id 6 toggles "hd_bg"; the tools page is redrawn so its label reflects the change.
            applySetting(6);
            showTools();                     // label shows the new value
            launcher.focusRow(2);
            break;
          case 3: pickHd(); break;
          case 4: removeHd(); break;
          default: showTest(); break;
        }
        break;
      case "about":
        // Row 0 (Version) is informational and falls through without action.
        if (row == 1) showLicences();
        if (row == 2) showMain();
        break;
    }
  }

  /** Feed the bottom panel: last-save card, box art, and the settings dials. */
  private void fillBottom(LauncherView v) {
    // Dials are given labels, current value texts, current indices and option counts (4 widescreen
    // modes, 2 states, 4 cursors, 2 bottom modes); their order must match the map in turnDial.
    v.setSounds(sound);
    v.setReducedMotion(reducedMotion);
    // The card is built the same way as in refreshSave, so both panels show the same save.
    if (lastSave != null) {
      v.setCard(lastThumb, "Chapter " + lastSave.chapter(), lastSave.place(),
                "Saved " + lastSave.date(), lastSave.chapter());
    } else v.setCard(null, null, null, null, 0);
    v.setArt(art);
    v.setDials(new String[] {"Widescreen", "Right stick", "Cursor", "Bottom screen"},
        new String[] {WIDESCREEN[widescreen()], padCursor() ? "On" : "Off",
                      LauncherView.CURSORS[cursor()], bottomMode() == 1 ? "Touchpad" : "Panel"},
        new int[] {widescreen(), padCursor() ? 1 : 0, cursor(), bottomMode() == 1 ? 1 : 0},
        new int[] {4, 2, 4, 2});
  }

  /**
   * Advance one setting, shared by the main panel's rows and its bottom dials.
   * Ids 0-6: 0 Widescreen, 1 Panel, 2 Bottom screen, 3 Panel window,
   * 4 Right-stick cursor, 5 Cursor, 6 HD backgrounds.
   */
  private void applySetting(int row) {
    // Cycling settings wrap modulo 4 (widescreen 3 goes to 0) and the others toggle; apply()
    // updates the in-memory values at once, so pages redrawn right after see the new value.
    if (row == 0)
      getSharedPreferences("settings", 0).edit()
          .putInt("widescreen", Math.floorMod(widescreen() + 1, 4)).apply();
    if (row == 1)
      getSharedPreferences("spongebob", 0).edit()
          .putBoolean("bottom_panel", !panelOn()).apply();
    if (row == 2)        // Bottom screen switches Panel <-> Touchpad.
      getSharedPreferences("spongebob", 0).edit()
          .putInt("bottom_mode", bottomMode() == 1 ? 0 : 1).apply();
    if (row == 3)
      getSharedPreferences("spongebob", 0).edit()
          .putBoolean("panel_focusable", !panelFocusable()).apply();
    if (row == 4)
      getSharedPreferences("settings", 0).edit()
          .putBoolean("pad_cursor", !padCursor()).apply();
    if (row == 5)
      getSharedPreferences("settings", 0).edit()
          .putInt("cursor", Math.floorMod(cursor() + 1, 4)).apply();
    if (row == 6)
      getSharedPreferences("settings", 0).edit()
          .putBoolean("hd_bg", !hdOn()).apply();
    // Turning the panel setting on or off is passed straight to the bottom panel so it follows
    // without a restart.
    if (row == 1) bottom.resume(panelOn());
  }

  /**
   * Advance the setting behind a bottom-panel dial. Dials 0-3: Widescreen,
   * right stick, Cursor, bottom screen. While the main panel is on Settings
   * its rows are redrawn as well.
   */
  private void turnDial(int dial) {
    // Dial 0 maps to row 0 (Widescreen), 1 to row 4 (right stick), 2 to row 5 (Cursor) and 3 to
    // row 2 (bottom screen); any other index is ignored.
    int[] row = {0, 4, 5, 2};   // the same setting by its main-panel row
    if (dial < 0 || dial >= row.length) return;
    applySetting(row[dial]);
    // The settings page shows the same values, so it is redrawn only when it is the page on
    // screen.
    if (mPage.equals("settings")) {
      showSettings();
      launcher.focusRow(row[dial]);
    }
    bottom.refresh();
  }

  /**
   * Choose what to do with the box art from the settings page: pick a new
   * image straight away when none is set, otherwise offer replace or remove.
   */
  private void chooseArt() {
    if (art == null) { pickArt(); return; }
    new AlertDialog.Builder(this).setTitle("Box art")
      .setItems(new String[] {"Pick another image", "Remove the picture"}, (d, which) -> {
        if (which == 0) { pickArt(); return; }
        // Deleting the file and reloading leaves art null and refreshes the bottom panel too.
        new File(getFilesDir(), ART_FILE).delete();
        loadArt();
        showSettings();       // label shows "Pick an image" again...
        launcher.focusRow(6); // ...with the highlight back on Box art
      })
      .setNegativeButton("Back", null).show();
  }

  private void pickArt() {
    // The picked image comes back to onActivityResult under PICK_ART and is handed to storeArt.
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("image/*");
    startActivityForResult(pick, PICK_ART);
  }

  private void storeArt(Uri uri) {
    try {
      // Halve the picture until both sides are below 1280 px, then keep a JPEG copy.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(in, null, bounds);
      }
      // For a 4000 by 3000 picture: at 1 the width is ≥1280, at 2 the width 2000 still is, at 4
      // both 1000 and 750 are below, so sample is 4. A stream that isn't an image leaves the
      // bounds negative and sample at 1.
      int sample = 1;
      while (bounds.outWidth / sample >= 1280
          || bounds.outHeight / sample >= 1280) sample *= 2;
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = sample;
      Bitmap art;
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        art = BitmapFactory.decodeStream(in, null, opts);
      }
      // A null decode means the stream was not an image; throwing routes it to the same toast as
      // other failures.
      if (art == null) throw new IOException("not a picture");
      // Writing to a temporary file first keeps the current picture in place until the new JPEG is
      // completely written.
      File dst = new File(getFilesDir(), ART_FILE + ".tmp");
      try (FileOutputStream out = new FileOutputStream(dst)) {
        art.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      if (!dst.renameTo(new File(getFilesDir(), ART_FILE))) {
        throw new IOException("could not keep the picture");
      }
      loadArt();
    } catch (IOException | SecurityException | OutOfMemoryError e) {
      Toast.makeText(this, "Couldn't use that picture: " + e.getMessage(),
          Toast.LENGTH_LONG).show();
    }
    // The settings page is redrawn on success and failure alike, with the highlight back on Box
    // art.
    showSettings();
    launcher.focusRow(6);
  }

  private File savedDir() { return new File(gameDir(), "saved"); }

  private void exportAll() {
    if (SaveFiles.list(savedDir(), false).isEmpty()) {
      Toast.makeText(this, "No saves to export yet", Toast.LENGTH_SHORT).show();
      return;
    }
    // The name carries the current day as yyyyMMdd; Locale.ROOT keeps the digits plain ASCII.
    String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    createZip("eotm-saves-" + day + ".zip", EXPORT_ALL);
  }

  private void createZip(String name, int requestCode) {
    // ACTION_CREATE_DOCUMENT lets the user choose where the zip goes; the chosen location returns
    // under the given request code and is written by writeZip.
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("application/zip")
      .putExtra(Intent.EXTRA_TITLE, name);
    startActivityForResult(create, requestCode);
  }

  private void chooseExport() {
    List<SaveFiles.Info> saves = SaveFiles.list(savedDir(), false);
    if (saves.isEmpty()) {
      Toast.makeText(this, "No saves to export yet", Toast.LENGTH_SHORT).show();
      return;
    }
    String[] labels = new String[saves.size()];
    for (int i = 0; i < labels.length; i++) {
      SaveFiles.Info s = saves.get(i);
      // Labels read "label - name" on the first line, dropping the name part when it is empty,
      // then "place, date".
      labels[i] = s.label() + (s.name.length() > 0 ? " - " + s.name : "")
          + "\n" + s.place() + ", " + s.date();
    }
    new AlertDialog.Builder(this).setTitle("Export one save").setItems(labels, (d, which) -> {
      // The choice has to be remembered because the target location only arrives later in
      // onActivityResult; e.g. "slot1.sb2" suggests "eotm-slot1.zip".
      exportOne = saves.get(which).file;
      createZip("eotm-" + exportOne.replace(".sb2", "") + ".zip", EXPORT_ONE);
    }).setNegativeButton("Back", null).show();
  }

  /** Write the export off the UI thread and report the result in a toast. */
  private void writeZip(Uri uri, String only) {
    // The save list is read on the UI thread and, for a single export, trimmed to the one file
    // whose name equals only.
    List<SaveFiles.Info> saves = SaveFiles.list(savedDir(), false);
    if (only != null) {
      Iterator<SaveFiles.Info> it = saves.iterator();
      while (it.hasNext()) if (!it.next().file.equals(only)) it.remove();
    }
    new Thread(() -> {
      final String msg;
      // openOutputStream can return null, which is turned into an IOException so it is reported
      // like other write failures.
      try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
        if (out == null) throw new IOException("can't write there");
        SaveFiles.exportZip(savedDir(), saves, out);
        msg = saves.size() == 1 ? "Exported 1 save"
                                : "Exported " + saves.size() + " saves";
      } catch (IOException | SecurityException e) {
        // The failure path posts its own toast and returns, so the success toast below is reached
        // only when the export finished.
        ui.post(() -> Toast.makeText(this, "Export failed: " + e.getMessage(),
            Toast.LENGTH_LONG).show());
        return;
      }
      ui.post(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }).start();
  }

  private void pickZip() {
    // Zip files are matched by several MIME types, including generic octet-stream, so more
    // providers list them.
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
        "application/zip", "application/x-zip-compressed", "application/octet-stream"});
    startActivityForResult(pick, IMPORT_ZIP);
  }

  /** Read the picked .zip and show what it holds before anything is written. */
  private void previewZip(Uri uri) {
    List<SaveFiles.Info> saves;
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      if (in == null) throw new IOException("can't open the file");
      // The zip is only read here; nothing is written until a button in the confirmation dialog
      // calls applyImport.
      saves = SaveFiles.readZip(in);
    } catch (IOException | SecurityException | IllegalArgumentException e) {
      new AlertDialog.Builder(this).setTitle("Import failed")
        .setMessage("Couldn't read the .zip: " + e.getMessage())
        .setPositiveButton("OK", null).show();
      return;
    }
    if (saves.isEmpty()) {
      new AlertDialog.Builder(this).setTitle("No saves found")
        .setMessage("The .zip holds no slotN.sb2 or quick.sb2 save files.")
        .setPositiveButton("OK", null).show();
      return;
    }

    // The confirmation lists each save with its thumbnail and whether it
    // replaces an existing save or goes into a free slot.
    int replaced = 0;
    float density = getResources().getDisplayMetrics().density;
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    // Padding is given in dp and scaled by density, e.g. 16 dp becomes 32 px at density 2.
    list.setPadding((int) (16 * density), (int) (8 * density),
        (int) (16 * density), 0);
    for (SaveFiles.Info s : saves) {
      boolean used = SaveFiles.used(savedDir(), s.file);
      if (used) ++replaced;
      LinearLayout row = new LinearLayout(this);
      row.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
      ImageView pic = new ImageView(this);
      Bitmap b = s.bitmap();
      if (b != null) pic.setImageBitmap(b);
      else pic.setBackgroundColor(0xFF5F8A8C);
      pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
      row.addView(pic, new LinearLayout.LayoutParams(
          (int) (128 * density), (int) (96 * density)));
      TextView text = new TextView(this);
      text.setPadding((int) (12 * density), 0, 0, 0);
      // The date line appears only when the save has a modification time above 0.
      text.setText(s.label() + (s.name.length() > 0 ? " - " + s.name : "")
          + "\nChapter " + s.chapter() + ": " + s.place()
          + (s.modified > 0 ? "\n" + s.date() : "")
          + (used ? "\nReplaces the save already in this slot" : "\nFree slot"));
      row.addView(text);
      list.addView(row);
    }
    ScrollView scroll = new ScrollView(this);
    scroll.addView(list);

    // Cancel does nothing, "Into free slots" calls applyImport with freeSlots true, and the
    // positive button calls it with false.
    new AlertDialog.Builder(this)
      .setTitle(saves.size() == 1 ? "Import 1 save?" : "Import " + saves.size() + " saves?")
      .setView(scroll)
      .setNegativeButton("Cancel", null)
      .setNeutralButton("Into free slots",
        (d, w) -> applyImport(saves, true))
      .setPositiveButton(replaced > 0 ? "Replace (" + replaced + ")" : "Import",
        (d, w) -> applyImport(saves, false))
      .show();
  }

  private void applyImport(List<SaveFiles.Info> saves, boolean freeSlots) {
    try {
      // Each string returned by importSaves becomes one line of the result dialog; trim drops the
      // final newline.
      List<String> done = SaveFiles.importSaves(savedDir(), saves, freeSlots);
      StringBuilder msg = new StringBuilder();
      for (String s : done) msg.append(s).append('\n');
      new AlertDialog.Builder(this).setTitle("Saves imported")
        .setMessage(msg.toString().trim())
        .setPositiveButton("OK", null).show();
    } catch (IOException | SecurityException e) {
      new AlertDialog.Builder(this).setTitle("Import failed")
        .setMessage(e.getMessage()).setPositiveButton("OK", null).show();
    }
    // The card, bottom panel and saves page are refreshed whether the import succeeded or failed,
    // with focus back on the Import row.
    refreshSave();
    bottom.refresh();
    showSaves();              // counts and the last-save card are now current
    launcher.focusRow(2);
  }

  /** Back is ignored while an import runs; otherwise it returns to the main page. */
  @Override public void onBackPressed() {
    // While a worker thread runs, Back is ignored so the progress page stays on screen; from the
    // main page Back falls through to the default behaviour.
    if (importing) return;
    if (!mPage.equals("main")) showMain();
    else super.onBackPressed();
  }

  private String versionText() {
    String name;
    // Any failure to read the package version shows "?" in its place.
    try { name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (Exception e) { name = "?"; }
    return name + " (" + getString(R.string.git_commit) + ")";
  }

  private void resetSettings() {
    // Both preference files are cleared, while saves under the game folder are left alone; the
    // getters then fall back to their default values.
    getSharedPreferences("settings", 0).edit().clear().apply();
    getSharedPreferences("spongebob", 0).edit().clear().apply();
    showTest();
    // The panel setting may have changed, so the bottom panel is restarted with the reset value.
    bottom.resume(panelOn());
    bottom.refresh();
    Toast.makeText(this, "Settings reset (saves kept)", Toast.LENGTH_SHORT).show();
  }

  /** Last {@code max} bytes of {@code f} as text, or a placeholder. */
  private static String tail(File f, long max) {
    // For a 200 KB file and max 120 KB, the first 80 KB are skipped and the last 120 KB read; a
    // missing file throws FileNotFoundException, an IOException, and yields the placeholder text.
    try (FileInputStream in = new FileInputStream(f)) {
      long len = f.length();
      if (len > max) in.skip(len - max);
      byte[] b = new byte[(int) Math.min(len, max)];
      int n = 0, r;
      while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
      return new String(b, 0, n, "UTF-8");
    } catch (IOException e) {
      return "(none: " + e.getMessage() + ")";
    }
  }

  /** Collect the current and previous run's logs and hand them to a share sheet. */
  private void shareLog() {
    File ext = getExternalFilesDir(null);
    StringBuilder msg = new StringBuilder();
    // The header holds the app version, the device maker, model, Android release, API level and
    // first supported ABI.
    msg.append("SpongeBob EOTM ").append(versionText()).append('\n');
    msg.append(Build.MANUFACTURER).append(' ')
       .append(Build.MODEL).append(", Android ")
       .append(Build.VERSION.RELEASE)
       .append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
       .append(Build.SUPPORTED_ABIS.length > 0
               ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
    // Each log is capped: 120 KB of the last run, 60 KB of the previous run, 24 KB of touch log
    // and 8 KB of display log.
    msg.append("\n===== omt-log.txt (last run) =====\n")
       .append(tail(new File(ext, "omt-log.txt"), 120 * 1024));
    msg.append("\n\n===== omt-log.prev.txt (run before) =====\n")
       .append(tail(new File(ext, "omt-log.prev.txt"), 60 * 1024));
    msg.append("\n\n===== touch-log.txt (bottom-screen touch: devices, displays, first events) =====\n")
       .append(tail(new File(ext, "touch-log.txt"), 24 * 1024));
    msg.append("\n\n===== display-log.txt (which display is the bottom screen) =====\n")
       .append(tail(new File(ext, "display-log.txt"), 8 * 1024));
    Intent share = new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "SpongeBob EOTM log " + versionText())
        .putExtra(Intent.EXTRA_TEXT, msg.toString());
    // The chooser lets the user pick the app that receives the text.
    startActivity(Intent.createChooser(share, "Share log"));
  }

  /** Open the model viewer or scene explorer in the game activity. */
  private void viewAssets(String mode) {
    // The mode string, "models" or "scene", is passed to the game activity as an extra.
    if (!installed()) { showImport(); return; }
    startActivity(new Intent(this, SpongeActivity.class)
        .putExtra(SpongeActivity.EXTRA_ASSET_VIEW, mode), onTopScreen());
  }

  private void pickHd() {
    // An HD pack is only offered once the game is installed; otherwise the import page is shown.
    if (!installed()) { showImport(); return; }
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/zip");
    startActivityForResult(pick, PICK_HD);
  }

  private void removeHd() {
    if (importing) return; // an install is running
    // The count is taken before removal so the status can tell "removed" apart from "nothing was
    // installed".
    boolean had = HdPack.count(gameDir()) > 0;
    boolean ok = HdPack.remove(gameDir());
    showTools();
    launcher.focusRow(4);
    launcher.status(!ok ? "Couldn't remove the HD pack."
        : had ? "HD pack removed." : "No HD pack installed.", false);
  }

  private void installHd(Uri uri) {
    // The flag and the progress status are set on the UI thread before the worker starts, so menu
    // input is already blocked.
    importing = true;
    showTools();
    launcher.status("Installing the HD pack…", true);
    File game = gameDir();
    new Thread(() -> {
      // The file's size as reported by the provider, or -1 when unknown.
      long size = -1;
      // The provider's reported size is passed to HdPack.install; -1 is passed when the query
      // fails or has no value.
      try (Cursor c = getContentResolver().query(
          uri, new String[] {android.provider.OpenableColumns.SIZE},
          null, null, null)) {
        if (c != null && c.moveToFirst() && !c.isNull(0)) size = c.getLong(0);
      } catch (RuntimeException ignored) { }
      final int[] last = {-1};
      // Progress arrives in permille; repeated values are dropped, and each new one is shown as a
      // percentage, e.g. 537 shows "53%".
      HdPack.Result r = HdPack.install(this, uri, game, size, permille -> {
        if (permille == last[0]) return;
        last[0] = permille;
        ui.post(() -> launcher.status("Installing the HD pack…\n"
            + permille / 10 + "%", true));
      });
      // Results are applied on the UI thread: the flag is cleared, the tools page is redrawn with
      // focus on Install, and on error both a status line and a dialog are shown.
      ui.post(() -> {
        importing = false;
        showTools();
        launcher.focusRow(3);
        launcher.status(r.error == null ? r.message()
            : "HD pack failed. The old pack is kept.", false);
        if (r.error != null)
          new AlertDialog.Builder(this).setTitle("HD pack failed")
            .setMessage(r.error).setPositiveButton("OK", null).show();
      });
    }).start();
  }

  // --- Game import -------------------------------------------------

  private void showImport() {
    mPage = "import";
    // Row 0 opens the ISO picker and any other row returns to the main page, as handled in
    // activate.
    launcher.page(1, "Import game", "Bring your own CD image",
        "Choose a game CD image (.iso).\n"
        + "About 1 GB of space is needed.\nReinstall replaces game files.",
        new String[] {"Choose CD image (.iso)", "Back"});
  }

  private void pickIso() {
    // ISO images are matched by several MIME types, including generic octet-stream.
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
        "application/x-iso9660-image", "application/x-cd-image",
        "application/octet-stream"});
    startActivityForResult(pick, PICK_ISO);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker or a result without a URI does nothing.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (requestCode == PICK_ISO) importIso(uri);
    else if (requestCode == EXPORT_ALL) writeZip(uri, null);
    else if (requestCode == EXPORT_ONE && exportOne != null) writeZip(uri, exportOne);
    else if (requestCode == IMPORT_ZIP) previewZip(uri);
    else if (requestCode == PICK_ART) storeArt(uri);
    else if (requestCode == PICK_HD) installHd(uri);
  }

  private void importIso(Uri uri) {
    // The import page stays on screen with a progress status while the worker runs, and importing
    // blocks menu input and Back.
    importing = true;
    showImport();
    launcher.status("Installing from the CD image…", true);
    new Thread(() -> {
      File ext = getExternalFilesDir(null);
      // Files are unpacked into a staging folder and a scratch folder beside the game folder, and
      // only moved into place after checks.
      File stage = new File(ext, "game.import");
      File scratch = new File(ext, "game.import-cab");
      File game = gameDir();
      String error;
      try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
        // Leftovers from an earlier import are cleared before the new run writes into the same
        // folders.
        deleteTree(stage);        // clear leftovers from an earlier import
        deleteTree(scratch);
        if (pfd == null) throw new IOException("can't open the file");
        final int[] last = {-1};
        error = GameImporter.importIso(pfd.getFd(), stage.getPath(), scratch.getPath(),
            (step, done, total) -> {
              // ISO copy and cabinet unpack each move the bar.
              int p = total > 0 ? (int) (step * 500 + 500L * done / total) : step * 500;
              if (p == last[0]) return false;
              last[0] = p;
              String what = step == 0 ? "Copying the installer off the CD image…"
                  : "Unpacking the game files…";
              ui.post(() -> launcher.status(what + "\n" + p / 10 + "%", true));
              return false;
            });
        if (error == null) {
          // The unpack is only useful if it yields the launcher AND the data.
          if (!canRead(new File(stage, "sb2.exe")) || !canRead(new File(stage, "sb2.omt")))
            error = "The CD image was unpacked but the game files are missing (sb2.exe).";
          else {
            // Saves and the HD pack are the user's own: they move into the new install.
            for (String keep : new String[] {"saved", "hd"}) new File(game, keep).renameTo(new File(stage, keep));
            deleteTree(game); if (!stage.renameTo(game)) throw new IOException(
              "could not move files into place"); }
        }
      } catch (IOException | SecurityException e) {
        error = "Couldn't read the CD image: " + e.getMessage()
            + "\nIf it is on a cloud drive, copy it to the device first.";
      } finally {
        // After a successful swap the stage no longer exists, so this clean-up only removes files
        // from a failed run.
        deleteTree(stage);
        deleteTree(scratch);
      }
      final String err = error;
      ui.post(() -> {
        // The flag is cleared and the status emptied; on success the main page is redrawn and now
        // shows the installed wording.
        importing = false;
        launcher.status("", false);
        if (err == null) {
          showMain();
        } else {
          launcher.status("Import failed. Choose another CD image.", false);
          new AlertDialog.Builder(this).setTitle("Import failed")
            .setMessage(err).setPositiveButton("OK", null).show();
        }
      });
    }).start();
  }

  /**
   * Deletes depth-first so that folders are empty before their own delete; a null or missing path
   * is ignored.
   */
  private static void deleteTree(File f) {
    if (f == null || !f.exists()) return;
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) deleteTree(k);
    f.delete();
  }
}
