package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

// My Store in manager mode, on LWP packages placed in lwp/ as a download leaves them
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyStoreManagerTest {
    private Application app;
    private OSLWService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted for every test. Only the list test unmounts it, to reach the errio message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.init(app);
        // install writes archives here, so the directory must exist first.
        new File(AppConfig.lwpDir).mkdirs();
    }

    @After
    public void tearDown() {
        if (service != null)
            service.shutdown();
        ReflectionHelpers.setStaticField(OSLWService.class, "instance", null);
        ReflectionHelpers.setStaticField(OSLWTabs.class, "instance", null);
        OSLWTabs.finishRequested = false;
        AppConfig.storeShown = false;
    }

    // the archive (the bundled LWP folder zipped), its preview of the given width, its line in oslw.list
    private void install(String id, String title, int previewWidth) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(AppConfig.lwpDir + "/" + id));
        Path dir = Paths.get("src/main/lwp/happy2011");
        for (Path f : (Iterable<Path>) Files.walk(dir).filter(Files::isRegularFile)::iterator) {
            // Entry names are relative to the folder, so its files sit at the archive root.
            zip.putNextEntry(new ZipEntry(dir.relativize(f).toString()));
            Files.copy(f, zip);
        }
        zip.close();
        FileOutputStream png = new FileOutputStream(AppConfig.lwpDir + "/" + id + ".p");
        // The preview is 10 pixels tall. Only its width matters, because the width identifies each
        // row's preview.
        Bitmap.createBitmap(previewWidth, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // Loads the existing list first, so earlier installs keep their lines.
        Properties list = list();
        list.setProperty(id, title);
        FileOutputStream out = new FileOutputStream(AppConfig.listFile);
        list.store(out, null);
        out.close();
    }

    private static Properties list() throws Exception {
        Properties list = new Properties();
        if (new File(AppConfig.listFile).exists()) {
            FileInputStream in = new FileInputStream(AppConfig.listFile);
            list.load(in);
            in.close();
        }
        return list;
    }

    // from the launcher to the My Store tab
    private OSLWMyStore openMyStore() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class, launch).setup().get();
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        // Tag "0" is the My Store tab.
        ShadowTabHost.ShadowTabSpec myStore = Shadow.extract(host.getSpecByTag("0"));
        return Robolectric.buildActivity(OSLWMyStore.class, myStore.getContentAsIntent()).setup().get();
    }

    // long press on the row titled so, then the context menu item
    private static void choose(OSLWMyStore store, String title, int item) {
        ListView list = store.getListView();
        int pos = position(store, title);
        // Returning false lets the long press go on to open the context menu.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos));
        ContextMenuBuilder menu = new ContextMenuBuilder(store);
        store.onCreateContextMenu(menu, list, null);
        assertTrue(store.onContextItemSelected(menu.findItem(item)));
    }

    private static int position(OSLWMyStore store, String title) {
        for (int i = 0; i < store.adapter.getCount(); i++)
            if (title.equals(((ThumbnailInfo) store.adapter.getItem(i)).getTitle()))
                return i;
        // Returns -1 when no row has the title.
        return -1;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 30 s, idling the UI thread in between. The final assert reports a
        // timeout.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listShowsInstalledLwpsByTitleWithPreviewAndCurrentMark() throws Exception {
        install("b", "Zed", 30);
        install("a", "alpha", 20);
        install("c", "Midnight", 40);
        TagMatcher.writeTextFile(AppConfig.defaultFile, "c");
        OSLWMyStore store = openMyStore();
        ListView list = store.getListView();
        assertEquals(3, list.getAdapter().getCount());
        // Rows sort by title ignoring case; plain String order would give Midnight, Zed, alpha.
        // The widths follow the rows, not the install order.
        String[] titles = {"alpha", "Midnight", "Zed"};
        int[] widths = {20, 40, 30};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.lwpname)).getText().toString());
            ImageView preview = (ImageView) row.findViewById(R.id.lwppreview);
            assertEquals(widths[i], ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
            // Only c, the default, is marked.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.lwpdefault).getVisibility());
        }
        // no dialog of My Store after the tabs' own
        assertEquals(app.getString(R.string.nolwpsupport), message(ShadowAlertDialog.getLatestAlertDialog()));

        assertEquals(View.VISIBLE, store.findViewById(R.id.adView).getVisibility());

        new File(AppConfig.listFile).delete();
        openMyStore();
        // Without oslw.list, My Store reports that there are no packages.
        assertEquals(app.getString(R.string.nolwp), message(ShadowAlertDialog.getLatestAlertDialog()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openMyStore();
        // Unmounted storage is reported as an I/O error.
        assertEquals(app.getString(R.string.errio), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void sendToHomeMakesTheRunningWallpaperDrawIt() throws Exception {
        install("a", "alpha", 20);
        install("b", "beta", 20);
        final OSLWMyStore store = openMyStore();

        // no wallpaper running yet: the system chooser opens on the new default
        choose(store, "alpha", 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("a", TagMatcher.readFirstLine(AppConfig.defaultFile));
        assertTrue(OSLWTabs.finishRequested);

        // the running wallpaper loads the default from lwp/a
        service = Robolectric.setupService(OSLWService.class);
        ReloadHost engine = (ReloadHost) service.onCreateEngine();
        // The engine's own holder is used, since this test supplies no surface.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        final AppConfig renderer = service.getRenderer();
        waitFor(() -> renderer.isLoaded() && "a".equals(renderer.getCurrentLwp()));

        choose(store, "beta", 1);
        waitFor(() -> renderer.isLoaded() && "b".equals(renderer.getCurrentLwp()));
        assertEquals("b", TagMatcher.readFirstLine(AppConfig.defaultFile));
        // Sending to home unpacks the package under lwpInternalDir.
        assertTrue(new File(AppConfig.lwpInternalDir + "/b/oslw.xml").exists());
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(frame));
        // The centre of the drawn 480x800 frame is not transparent, so something was drawn.
        assertTrue(frame.getPixel(240, 400) != Color.TRANSPARENT);

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.homeset), message(done));
        ok(done);
        // Confirming the message closes My Store.
        assertTrue(store.isFinishing());
    }

    @Test
    public void editShareAndClickOpenTheirScreensOnTheLwp() throws Exception {
        install("a", "alpha", 20);
        install("b", "beta", 20);
        OSLWMyStore store = openMyStore();
        // Drops launches made while opening the tabs, so the next one comes from the menu.
        shadowOf(app).clearNextStartedActivities();

        choose(store, "beta", 2);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(OSLWPreview.class.getName(), edit.getComponent().getClassName());
        assertEquals("b", edit.getStringExtra("lwp"));

        choose(store, "alpha", 3);
        // The send intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("/watch?k=a"));

        // Position 1 is beta in the title-sorted list.
        store.getListView().performItemClick(null, 1, 1);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(OSLWDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("b", detail.getStringExtra("lwp"));
    }

    @Test
    public void deleteAfterConfirmRemovesFilesAndLineButNotTheLast() throws Exception {
        install("a", "alpha", 20);
        install("b", "beta", 20);
        // 0 means the unpack succeeded. b then also exists under lwpInternalDir for the delete to
        // remove.
        assertEquals(0, TagMatcher.installFromFile(AppConfig.lwpDir + "/b", AppConfig.lwpInternalDir + "/b"));
        TagMatcher.writeTextFile(AppConfig.defaultFile, "b");
        OSLWMyStore store = openMyStore();

        choose(store, "beta", 4);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete) + " beta ?", message(confirm));
        ok(confirm);
        assertFalse(new File(AppConfig.lwpDir + "/b").exists());
        assertFalse(new File(AppConfig.lwpDir + "/b.p").exists());
        assertFalse(new File(AppConfig.lwpInternalDir + "/b").exists());
        assertFalse(list().containsKey("b"));
        assertEquals(1, store.adapter.getCount());
        // the deleted package was the wallpaper: the one left takes its place
        assertEquals("a", TagMatcher.readFirstLine(AppConfig.defaultFile));

        // The last remaining package is in use and is not deleted.
        choose(store, "alpha", 4);
        assertEquals(app.getString(R.string.lwpinuse), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(new File(AppConfig.lwpDir + "/a").exists());
        assertEquals("alpha", list().getProperty("a"));
    }

    @Test
    public void saveAsStoresTheTypedTitleOrNoName() throws Exception {
        install("a", "alpha", 20);
        install("b", "beta", 20);
        OSLWMyStore store = openMyStore();
        // One view serves every Save As dialog, so this field is read at each OK.
        EditText name = (EditText) store.saveAsView.findViewById(R.id.saveastext);

        choose(store, "beta", 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        name.setText("Mine");
        ok(dialog);
        assertEquals("Mine", list().getProperty("b"));
        assertTrue(position(store, "Mine") >= 0);

        choose(store, "Mine", 5);
        // An empty title is stored as "no name".
        name.setText("");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("no name", list().getProperty("b"));
        // The other lines of the list stay unchanged.
        assertEquals("alpha", list().getProperty("a"));
    }
}
