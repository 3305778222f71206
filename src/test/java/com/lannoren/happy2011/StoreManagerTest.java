package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannoren.happy2011.stub.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The online store, detail and register screens in manager mode against the stand-in store server. */
@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {
    /**
     * Gives each test a fresh folder for the server's data; setUp needs it before the server can
     * start.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private File data;
    /**
     * Built once per test in setUp; downloadTab reads its tab host, and the login test checks its
     * title.
     */
    private OSLWTabs tabs;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before any activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        data = tmp.newFolder("server");
        server = StandInServer.start(data);
        // Stored before OSLWTabs is built; the watch test expects URLs that begin with this same
        // base URL.
        app.getSharedPreferences("OSLW", 0).edit().putString("store_base_url", server.baseUrl()).commit();
        // The launch intent as the package manager resolves it for this app, which is what a
        // launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        tabs = Robolectric.buildActivity(OSLWTabs.class, launch).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Static fields outlive a single test, so the shared instances, flags and resolution are
        // cleared here; otherwise the next test would start with what this one left behind.
        ReflectionHelpers.setStaticField(OSLWTabs.class, "instance", null);
        ReflectionHelpers.setStaticField(OSLWPubStore.class, "instance", null);
        OSLWTabs.finishRequested = false;
        AppConfig.storeShown = false;
        AppConfig.resolutionWidth = AppConfig.resolutionHeight = 0;
    }

    /**
     * Polls for up to 30 seconds, idling the main looper every 10 ms so results posted from
     * background work are delivered. If the condition never holds, the closing assert fails the
     * test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs anything posted after the condition turned true, so the caller sees a settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    // the Download tab's activity, as the tab host starts it
    private ActivityController<OSLWPubStore> downloadTab() throws InterruptedException {
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        // Tag "1" is the Download tab; its activity is built here from the tab's content intent
        // rather than through the tab host.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag("1"));
        ActivityController<OSLWPubStore> c = Robolectric.buildActivity(OSLWPubStore.class,
                spec.getContentAsIntent()).setup();
        // A null progress dialog also counts as done, for a screen that never showed one.
        waitFor(() -> c.get().progressDialog == null || !c.get().progressDialog.isShowing());
        return c;
    }

    /**
     * This is the most recent alert dialog recorded, so it can be an older one if the last step
     * showed none.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return ((ShadowAlertDialog) Shadow.extract(d)).getMessage().toString();
    }

    /**
     * Counts every alert dialog ever shown with exactly this message, whether or not it is still
     * showing; String.valueOf turns a missing message into "null", which never matches.
     */
    private static long shown(String message) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && message.equals(
                String.valueOf(((ShadowAlertDialog) Shadow.extract(d)).getMessage()))).count();
    }

    private static void click(AlertDialog d, int button) {
        // Idling after the click runs the handlers it posted before the test looks at the result.
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, View parent, int id) {
        // With a null parent the view is looked up in the activity; otherwise it is looked up
        // inside a row view.
        return ((TextView) (parent == null ? a.findViewById(id) : parent.findViewById(id))).getText().toString();
    }

    private void login(OSLWPubStore store, String password) throws InterruptedException {
        store.userNameEdit.setText("demo");
        store.passwordEdit.setText(password);
        // The latest dialog must be the login dialog here; its positive button sends the fields
        // set just above.
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !store.progressDialog.isShowing());
    }

    // a login saved by an earlier run
    private void saveUser() {
        // The user file's directory may not exist in a fresh run, so it is created before the
        // save.
        new File(AppConfig.userFile).getParentFile().mkdirs();
        TagMatcher.saveUserInfo(app, "demo", "secret");
    }

    private OSLWDetail detail(Intent intent) throws InterruptedException {
        OSLWDetail d = Robolectric.buildActivity(OSLWDetail.class, intent).setup().get();
        // A non-empty title shows that the detail data has arrived and been shown.
        waitFor(() -> text(d, null, R.id.dtitle).length() > 0);
        return d;
    }

    private Intent detailIntent(String extra, String id) {
        // The extra key decides how the detail screen is opened; the tests use "lwp" and "lwpkey".
        return new Intent(app, OSLWDetail.class).putExtra(extra, id);
    }

    // the row of this id in the Download tab, logged in, clicked
    private OSLWDetail fromTab(String id) throws InterruptedException {
        saveUser();
        OSLWPubStore store = downloadTab().get();
        // The id must be in the list; if no row matches, nothing is started and detail gets a null
        // intent.
        for (int i = 0; i < store.listAdapter.getCount(); i++)
            if (id.equals(((ThumbnailInfo) store.listAdapter.getItem(i)).getId()))
                store.getListView().performItemClick(null, i, i);
        return detail(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void loginChecksThePasswordCancelGoesToMyStoreSavedUserLogsInAlone() throws Exception {
        // Without a saved login, opening the tab shows the login dialog at once.
        OSLWPubStore store = downloadTab().get();
        AlertDialog login = latest();
        assertTrue(login.isShowing());
        // A wrong password shows the loginerr toast, keeps the dialog open and saves no user.
        login(store, "wrong");
        assertEquals(app.getString(R.string.loginerr), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        assertNull(TagMatcher.loadUserInfo(AppConfig.userFile));

        login(store, "secret");
        assertEquals("demo", TagMatcher.loadUserInfo(AppConfig.userFile).getProperty("username"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.bymesize) + " "
                + AppConfig.deviceWidth + "x" + AppConfig.deviceHeight));
        // After login the list holds two rows for this screen size, registering is hidden and the
        // tab title carries the user name.
        assertEquals(2, store.listAdapter.getCount());
        assertEquals(View.GONE, store.registerButton.getVisibility());
        assertTrue(tabs.getTitle().toString().endsWith("(demo)"));

        // A second tab opens logged in from the saved user file, with no dialog.
        OSLWPubStore again = downloadTab().get();
        assertEquals(2, again.listAdapter.getCount());
        assertEquals("demo", again.userName);

        // With the user file gone the dialog returns, and its negative button switches back to the
        // first tab.
        new File(AppConfig.userFile).delete();
        downloadTab();
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, tabs.getTabHost().getCurrentTab());

        // With the server stopped, logging in shows the neterr dialog and saves nothing.
        server.stop();
        login(downloadTab().get(), "secret");
        assertEquals(app.getString(R.string.neterr), message(latest()));
        assertNull(TagMatcher.loadUserInfo(AppConfig.userFile));
    }

    @Test
    public void browseShowsRowsPagesSortsFiltersSearchesReloadsAndTheNoticeOnce() throws Exception {
        saveUser();
        OSLWPubStore store = downloadTab().get();
        // newest first, for this screen size (snow2011 is made for 480x800 only)
        WallpaperListAdapter list = store.listAdapter;
        assertEquals(2, list.getCount());
        View row = list.getView(1, null, store.getListView());
        assertEquals("Happy 2011", text(store, row, R.id.lwpname));
        assertEquals("lannoren", text(store, row, R.id.lwpowner));
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.lwprating)).getRating(), 0.01f);
        assertEquals("1,234 used", text(store, row, R.id.lwpviewed));
        // The server data holds a fixed epoch second; the expected text runs the same age
        // formatter on the current time, so the assert does not depend on when the test runs.
        assertEquals(TagMatcher.formatTimeAgo(app, (int) (System.currentTimeMillis() / 1000 - 1292803200)),
                text(store, row, R.id.lwpago));
        assertEquals("Fireworks", ((ThumbnailInfo) list.getItem(0)).getTitle());
        // Building row 0's view starts its thumbnail load; the wait lasts until the bitmap is set.
        list.getView(0, null, store.getListView());
        waitFor(() -> ((ThumbnailInfo) list.getItem(0)).getBitmap() != null);
        // the notice, once per id
        assertEquals(1, shown("Snowfall is new in the store."));

        store.sortMenuView.performClick();
        // Item 6 of the sort menu reloads the list; the footer past the last row then offers more.
        store.onContextItemSelected(new RoboMenuItem(6));
        waitFor(() -> !store.progressDialog.isShowing());
        assertEquals(2, list.getCount());
        ListView view = store.getListView();
        // The ListView's adapter has one view past the two list rows, so position 2 is the "more"
        // footer.
        View more = view.getAdapter().getView(2, null, view);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor(() -> !store.progressDialog.isShowing());
        // Loading more appends Snowfall as a third row and hides the footer.
        assertEquals(3, list.getCount());
        assertEquals("Snowfall", ((ThumbnailInfo) list.getItem(2)).getTitle());
        assertEquals(View.GONE, more.getVisibility());

        store.menuButton.performClick();
        // Item 2 of the other menu reloads in a new order; the notice count stays 1 because its id
        // was already shown.
        store.onContextItemSelected(new RoboMenuItem(2));
        waitFor(() -> !store.progressDialog.isShowing());
        assertEquals("Happy 2011", ((ThumbnailInfo) list.getItem(0)).getTitle());
        assertEquals("Snowfall", ((ThumbnailInfo) list.getItem(1)).getTitle());
        assertEquals(1, shown("Snowfall is new in the store."));

        // A notice with a new id appears once on reload.
        Files.writeString(new File(data, "notice.properties").toPath(), "msg.id=2\nmsg.text=Second\nmsg.ok=OK\n");
        store.findViewById(R.id.reload).performClick();
        waitFor(() -> !store.progressDialog.isShowing());
        assertEquals(2, list.getCount());
        assertEquals(1, shown("Second"));

        // a fling past more than 20 thumbnails: those dropped from the load queue load when shown again
        list.setPaused(true);
        for (int i = 0; i < 22; i++) {
            list.add(new ThumbnailInfo("t" + i, "T", "", "", 0, 1, 0, 0, server.baseUrl() + "/thumb/fireworks.png",
                    false, false, false));
            list.getView(list.getCount() - 1, null, store.getListView());
        }
        list.setPaused(false);
        for (int i = 0; i < list.getCount(); i++)
            list.getView(i, null, store.getListView());
        waitFor(() -> java.util.stream.IntStream.range(0, list.getCount())
                .allMatch(i -> ((ThumbnailInfo) list.getItem(i)).getBitmap() != null));

        // The upper-case query is expected to match only the fireworks row.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "HARBOUR");
        OSLWPubStore found = Robolectric.buildActivity(OSLWPubStore.class, search).setup().get();
        waitFor(() -> !found.progressDialog.isShowing());
        assertEquals(1, found.listAdapter.getCount());
        assertEquals("fireworks", ((ThumbnailInfo) found.listAdapter.getItem(0)).getId());
    }

    @Test
    public void detailShowsInfoAndCommentsAsksForLoginThenAddsTheComment() throws Exception {
        // Opened by clicking its row in the logged-in Download tab, the detail shows the server's
        // data and its single comment.
        OSLWDetail d = fromTab("happy2011");
        assertEquals("Happy 2011", text(d, null, R.id.dtitle));
        assertEquals("lannoren", text(d, null, R.id.dauthor));
        assertEquals("1,234 used", text(d, null, R.id.dused));
        ListView comments = (ListView) d.findViewById(R.id.dcomments);
        assertEquals(1, comments.getAdapter().getCount());
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("anna", text(d, row, R.id.cusername));
        assertEquals("Lovely!", text(d, row, R.id.ccomment));

        // My Store opens it with "lwp"; without a saved login the comment asks for one
        new File(AppConfig.userFile).delete();
        // Opened as My Store does; without a saved login, confirming a comment brings up a login
        // dialog.
        OSLWDetail mine = detail(detailIntent("lwp", "happy2011"));
        mine.findViewById(R.id.comment).performClick();
        mine.inputEdit.setText("Great");
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog login = latest();
        assertTrue(login.isShowing());
        mine.usernameEdit.setText("demo");
        mine.passwordEdit.setText("secret");
        // Logging in from the detail screen saves the user, as the store screen does.
        click(login, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !mine.waitDialog.isShowing());
        assertEquals("demo", TagMatcher.loadUserInfo(AppConfig.userFile).getProperty("username"));

        // Logged in now, the comment is sent with a 3-star rating and shows up as the second row.
        mine.findViewById(R.id.comment).performClick();
        ((RatingBar) latest().findViewById(R.id.commentrate)).setRating(3);
        mine.inputEdit.setText("Great");
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> comments(mine) == 2);
        View mineRow = ((ListView) mine.findViewById(R.id.dcomments)).getAdapter().getView(1, null, null);
        assertEquals("demo", text(mine, mineRow, R.id.cusername));
        assertEquals("Great", text(mine, mineRow, R.id.ccomment));
        assertEquals(3f, ((RatingBar) mineRow.findViewById(R.id.crate)).getRating(), 0f);
        // The expected overall rating is 21 / 5f, which is 4.2.
        assertEquals(21 / 5f, ((RatingBar) mine.findViewById(R.id.drating)).getRating(), 0.01f);
    }

    private static int comments(OSLWDetail d) {
        return ((ListView) d.findViewById(R.id.dcomments)).getAdapter().getCount();
    }

    private OSLWDetail download(OSLWDetail d) throws InterruptedException {
        d.downloadView.performClick();
        waitFor(() -> !d.progressDialog.isShowing());
        return d;
    }

    @Test
    public void downloadInstallsCheckedPackagesOnlyAndApplyMakesItTheWallpaper() throws Exception {
        // Downloading fireworks fills the progress to 100, writes the package and its unpacked
        // oslw.xml, records its title in the list file and swaps the download view for the
        // installed view.
        OSLWDetail d = download(fromTab("fireworks"));
        assertEquals(100, d.progressDialog.getProgress());
        assertEquals(app.getString(R.string.saveok), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppConfig.lwpDir, "fireworks.p").length() > 0);
        assertTrue(new File(AppConfig.lwpInternalDir, "fireworks/oslw.xml").exists());
        assertEquals("Fireworks", TagMatcher.loadPropertiesFile(AppConfig.listFile).getProperty("fireworks"));
        assertEquals(View.VISIBLE, d.installedView.getVisibility());
        assertEquals(View.GONE, d.downloadView.getVisibility());
        // My Store lists the installed wallpaper first; clicking the installed view writes its id
        // as the first line of the default file.
        OSLWMyStore my = Robolectric.buildActivity(OSLWMyStore.class).setup().get();
        assertEquals("fireworks", ((ThumbnailInfo) my.adapter.getItem(0)).getId());
        d.installedView.performClick();
        assertEquals("fireworks", TagMatcher.readFirstLine(AppConfig.defaultFile));

        // a package that changed on the server after its md5 was taken, and one that is gone
        Files.write(new File(data, "lwp/snow2011.lwp").toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        // snow2011's file was overwritten after its md5 was taken, giving savefail; happy2011's
        // was deleted, giving the downloadfail dialog.
        download(detail(detailIntent("lwpkey", "snow2011")));
        assertEquals(app.getString(R.string.savefail), ShadowToast.getTextOfLatestToast());
        new File(data, "lwp/happy2011.lwp").delete();
        download(detail(detailIntent("lwpkey", "happy2011")));
        assertEquals(app.getString(R.string.downloadfail), message(latest()));
        // Neither failed download leaves a file, folder or list entry behind.
        for (String id : new String[] {"snow2011", "happy2011"}) {
            assertFalse(new File(AppConfig.lwpDir, id).exists());
            assertFalse(new File(AppConfig.lwpDir, id + ".p").exists());
            assertFalse(new File(AppConfig.lwpInternalDir, id).exists());
            assertNull(TagMatcher.loadPropertiesFile(AppConfig.listFile).getProperty(id));
        }
    }

    @Test
    public void registerCreatesTheAccountOrSaysWhatIsWrong() throws Exception {
        ActivityController<OSLWPubStore> store = downloadTab();
        // The login dialog's neutral button starts the register screen.
        click(latest(), AlertDialog.BUTTON_NEUTRAL);
        Intent open = shadowOf(store.get()).getNextStartedActivity();
        OSLWRegister r = Robolectric.buildActivity(OSLWRegister.class, open).setup().get();
        r.nickField.setText("ab c");
        // Setting "ab c" leaves the nick field empty.
        assertEquals("", r.nickField.getText().toString());
        r.passwordField.setText("pw");
        ((DatePicker) r.findViewById(R.id.dob)).updateDate(1990, 4, 1);
        // Each case holds nick, email, expected message and the nick left in the field: a taken
        // nick is replaced with the suggested one, while a bad email keeps the nick.
        String[][] cases = {{"demo", "a@b.org", app.getString(R.string.nickuse) + " demo2", "demo2"},
            {"newbie", "nope", app.getString(R.string.emailerr), "newbie"}};
        for (String[] c : cases) {
            r.nickField.setText(c[0]);
            r.emailField.setText(c[1]);
            r.findViewById(R.id.signup).performClick();
            waitFor(() -> !r.progressDialog.isShowing());
            assertEquals(c[2], message(latest()));
            assertEquals(c[3], r.nickField.getText().toString());
        }
        // The email field is cleared after the failed attempts.
        assertEquals("", r.emailField.getText().toString());
        r.emailField.setText("new@b.org");
        ((DatePicker) r.findViewById(R.id.dob)).updateDate(2020, 0, 1);
        // A recent birth date fails with doberr.
        r.findViewById(R.id.signup).performClick();
        waitFor(() -> !r.progressDialog.isShowing());
        assertEquals(app.getString(R.string.doberr), message(latest()));

        ((DatePicker) r.findViewById(R.id.dob)).updateDate(1990, 4, 1);
        r.findViewById(R.id.signup).performClick();
        waitFor(() -> !r.progressDialog.isShowing());
        // With valid fields the account is created, and the dialog's positive button closes the
        // register screen.
        assertEquals(app.getString(R.string.signupgood), message(latest()));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(r.isFinishing());
        // back in the store: the new account logs in
        store.pause().resume();
        waitFor(() -> store.get().listAdapter.getCount() == 2);
        assertEquals("newbie", store.get().userName);
    }

    @Test
    public void watchOpensTheLivePreviewPageAndBackClosesIt() throws Exception {
        OSLWDetail d = fromTab("fireworks");
        d.findViewById(R.id.watch).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        OSLWWatch w = Robolectric.buildActivity(OSLWWatch.class, open).setup().get();
        String url = shadowOf((WebView) w.findViewById(R.id.livepreview)).getLastLoadedUrl();
        // The preview URL carries the id and zero sizes, as the resolution is zero at this point.
        assertTrue(url, url.startsWith(server.baseUrl() + "/lwp_phone_watch.jsp?k=fireworks&ww=0&wh=0&"));
        // The back view finishes the preview activity.
        w.findViewById(R.id.back).performClick();
        assertTrue(w.isFinishing());
    }
}
