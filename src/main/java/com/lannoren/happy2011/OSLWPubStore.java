/*
 * Activity listing the store's live wallpapers. It logs in with the saved account, or shows a
 * login dialog, then fetches result pages from server scripts. Each network step follows one
 * pattern: a UI method shows a progress dialog and starts a thread running a StoreTask. The
 * background method stores request()'s Properties answer, built from url(), in a field.
 * runOnUiThread then hands it to a method that dismisses the dialog and updates the views.
 * listType, listPage, allSizes and searchQuery together choose the page fetchList asks for, and
 * the static instance gives other classes the live activity.
 */
package com.lannoren.happy2011;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The online store (tab 1): log in, then browse, search and open the store's live wallpapers.
 */
public class OSLWPubStore extends ListActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so an
     * older instance's destroy does not clear a newer one.
     */
    private static OSLWPubStore instance = null;

    View registerButton;
    View menuButton;
    View sortMenuView;
    View accountMenuView;
    private View moreView;
    Runnable loginTask = new StoreTask(this, StoreTask.LOGIN);
    ProgressDialog progressDialog;
    Properties loginResult;
    EditText userNameEdit;
    EditText passwordEdit;
    String userName;
    String password;
    WallpaperListAdapter listAdapter;
    WallpaperListAdapter builtinAdapter;
    WallpaperListAdapter downloadedAdapter;
    /**
     * Menu ids 1 to 4 map to types 0 to 3, and a search intent uses 9. listPage counts from 1.
     */
    int listType = 0;
    int listPage = 1;
    AdView adView;
    String requestId;
    EditText publishTitle;
    EditText publishText;
    private View loginView;
    private View publishView;
    private boolean allSizes;
    /**
     * Empty means no search filter; it is sent as q on every list request.
     */
    private String searchQuery = "";
    private Properties listResult;
    private String[] publishParams;
    private Properties publishResult;

    public static OSLWPubStore getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // the account file and the downloads live beside lwp/
        TagMatcher.existsOrCreateDir(AppConfig.lwpDir, true);
        setContentView(R.layout.pubstore);
        adView = (AdView) findViewById(R.id.adView);
        if (AppConfig.paidVersion)
            adView.setVisibility(View.GONE);
        registerButton = findViewById(R.id.register);
        registerButton.setOnClickListener(this);
        menuButton = findViewById(R.id.menu);
        sortMenuView = findViewById(R.id.sort);
        accountMenuView = findViewById(R.id.account);
        // listAdapter and downloadedAdapter start as the same object.
        listAdapter = downloadedAdapter = new WallpaperListAdapter(this, R.layout.row, false);
        // The login and publish views are inflated once and reused as dialog content, so typed
        // text persists and checkLogin and publish read it from these fields.
        loginView = LayoutInflater.from(this).inflate(R.layout.logindlg, null);
        userNameEdit = (EditText) loginView.findViewById(R.id.username);
        passwordEdit = (EditText) loginView.findViewById(R.id.password);
        publishView = LayoutInflater.from(this).inflate(R.layout.publishdlg, null);
        publishTitle = (EditText) publishView.findViewById(R.id.publishtitle);
        publishText = (EditText) publishView.findViewById(R.id.publishtext);
        // Names a file under lwpDir; when set, initMenus opens the publish dialog after login.
        requestId = getIntent().getStringExtra("request");
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            listType = 9;
            searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog check skips a new attempt while a request's progress dialog is still showing.
        if (userName == null && (progressDialog == null || !progressDialog.isShowing()))
            login();
    }

    @Override
    public void onDestroy() {
        cleanUp();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    // logs in with the saved account, or asks for one
    private void login() {
        Properties user = TagMatcher.loadUserInfo(AppConfig.userFile);
        if (user != null) {
            // The saved account fills the same fields the dialog uses, so checkLogin reads
            // credentials from the fields either way.
            userNameEdit.setText(user.getProperty("username"));
            passwordEdit.setText(user.getProperty("password"));
            progressDialog = ProgressDialog.show(this, null, getString(R.string.accessos), true, true);
            new Thread(null, loginTask, "MagentoBackground").start();
        } else {
            // Dialog 3 is the login dialog from onCreateDialog; it cannot be dismissed with back.
            showDialog(3);
        }
    }

    // background part of the login
    final void checkLogin() {
        // The user name is trimmed and the password is sent as typed. loginResult is null on a
        // network error.
        loginResult = request(null, url("login", "u", userNameEdit.getText().toString().trim(),
                "p", passwordEdit.getText().toString()));
        runOnUiThread(new LoginResultRunnable(this));
    }

    // toolbar buttons, once logged in
    static void initButtons(OSLWPubStore store) {
        store.menuButton.setOnClickListener(new ContextMenuClickListener(store));
        store.sortMenuView.setOnClickListener(new ContextMenuOneClickListener(store));
        store.accountMenuView.setOnClickListener(new ContextMenuTwoClickListener(store));
        store.findViewById(R.id.search).setOnClickListener(new SearchClickListener(store));
        store.findViewById(R.id.reload).setOnClickListener(new ReloadStoreClickListener(store));
    }

    // shows the toolbar instead of the login button; a publish request is asked for now
    static void initMenus(OSLWPubStore store) {
        store.registerForContextMenu(store.sortMenuView);
        store.registerForContextMenu(store.accountMenuView);
        store.registerButton.setVisibility(View.GONE);
        store.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        // Dialog 5 is the publish dialog.
        if (store.requestId != null && store.requestId.length() > 0)
            store.showDialog(5);
    }

    // the screen size the list is made for (OSLWTabs menu 9 fakes one)
    static void initResolution(OSLWPubStore store) {
        // Width and height pairs by index, read as fake[2i] and fake[2i+1]. For example, index 2
        // gives 960x800. Index 0 uses the device size, so the first pair is never read.
        int[] fake = {0, 0, 640, 480, 960, 800, 960, 854};
        int i = OSLWTabs.resolutionIndex;
        AppConfig.resolutionWidth = i == 0 ? AppConfig.deviceWidth : fake[2 * i];
        AppConfig.resolutionHeight = i == 0 ? AppConfig.deviceHeight : fake[2 * i + 1];
    }

    static void registerMenu(OSLWPubStore store) {
        store.registerForContextMenu(store.menuButton);
    }

    void initListView() {
        ListView list = getListView();
        // The footer is added only on the first call. Later calls just hide it and reset the page,
        // so repeated calls do not stack buttons.
        if (moreView == null) {
            Button more = new Button(this);
            more.setText(R.string.more);
            more.setOnClickListener(this);
            // Added as not selectable, so tapping it skips onListItemClick. onClick recognises it
            // by comparing with moreView.
            list.addFooterView(more, null, false);
            moreView = more;
        }
        moreView.setVisibility(View.GONE);
        list.setOnScrollListener(this);
        listPage = 1;
    }

    void loadList(int type, int page, WallpaperListAdapter adapter) {
        listType = type;
        listPage = page;
        progressDialog = ProgressDialog.show(this, null, getString(R.string.accessos), true, true);
        new Thread(null, new StoreTask(this, StoreTask.LIST), "MagentoBackground").start();
    }

    // background part of loadList
    final void fetchList() {
        // allSizes sends 0 for both dimensions; otherwise the size from initResolution is sent.
        // The credentials go with every page request.
        listResult = request(null, url("list", "t", String.valueOf(listType), "pg", String.valueOf(listPage),
                "w", String.valueOf(allSizes ? 0 : AppConfig.resolutionWidth),
                "h", String.valueOf(allSizes ? 0 : AppConfig.resolutionHeight),
                "u", userName, "p", password, "q", searchQuery));
        runOnUiThread(new StoreRefreshRunnable(this));
    }

    // adds the loaded page to the list; the server's notice is shown once per id
    static void fillList(OSLWPubStore store) {
        store.progressDialog.dismiss();
        Properties r = store.listResult;
        // A null result means a network error or a non-200 answer; dialog 4 offers a retry.
        if (r == null) {
            store.showDialog(4);
            return;
        }
        // Items come as numbered keys, 0.id, 0.title and so on up to count-1. A missing count
        // gives no items. ratecount is raised to at least 1, and a flag is true only when it is
        // exactly 1.
        for (int i = 0; i < number(r, "count"); i++) {
            String p = i + ".";
            store.listAdapter.add(new ThumbnailInfo(r.getProperty(p + "id"), r.getProperty(p + "title"),
                    r.getProperty(p + "desc"), r.getProperty(p + "author"), number(r, p + "age"),
                    Math.max(1, number(r, p + "ratecount")), number(r, p + "ratesum"), number(r, p + "used"),
                    r.getProperty(p + "thumb"), number(r, p + "sound") == 1, number(r, p + "touch") == 1,
                    number(r, p + "anim") == 1));
        }
        store.listAdapter.notifyDataSetChanged();
        // more=1 shows the More footer; any other or missing value hides it.
        store.moreView.setVisibility(number(r, "more") == 1 ? View.VISIBLE : View.GONE);
        // number() turns a missing msg.id or msg.forced into 0.
        if (r.getProperty("msg.id") != null && OSLWTabs.getInstance() != null)
            new ActionHelper().showMessage(r.getProperty("msg.text"), r.getProperty("msg.ok"),
                    r.getProperty("msg.cancel"), number(r, "msg.id"), number(r, "msg.forced"));
    }

    void updateTitle() {
        OSLWTabs tabs = OSLWTabs.getInstance();
        if (tabs != null)
            tabs.setTitle(getString(R.string.app_label) + " " + "2.4.0" + " - " + getString(R.string.tapdownload)
                    + " (" + userName + ")");
    }

    void reloadStore() {
        // Clears the loaded items, then fetches page 1 again with the current type, size and
        // search filters.
        listAdapter.reset();
        loadList(listType, 1, listAdapter);
    }

    void cleanUp() {
        listAdapter.stopLoading();
        listAdapter.recycleBitmaps(false);
    }

    String getPublishOptions() {
        // For example, "480x854"; passed as option o when publishing.
        return AppConfig.resolutionWidth + "x" + AppConfig.resolutionHeight;
    }

    // uploads the requested lwp with its title and description
    void publish(EditText title, EditText text, String options) {
        // k carries requestId, the name of the file sendPublish uploads from lwpDir.
        publishParams = new String[] {"u", userName, "p", password, "k", requestId,
                "t", title.getText().toString(), "d", text.getText().toString(), "o", options};
        progressDialog = ProgressDialog.show(this, null, getString(R.string.accessos), true, true);
        new Thread(null, new StoreTask(this, StoreTask.PUBLISH), "MagentoBackground").start();
    }

    // background part of publish
    final void sendPublish() {
        publishResult = request(new File(AppConfig.lwpDir, requestId), url("publish", publishParams));
        runOnUiThread(new StoreTask(this, StoreTask.PUBLISHED));
    }

    final void published() {
        progressDialog.dismiss();
        // Success requires publishrsp to be exactly "0". A null result or any other code shows
        // neterr, and the list reloads either way.
        Toast.makeText(this, publishResult != null && "0".equals(publishResult.getProperty("publishrsp"))
                ? R.string.publishok : R.string.neterr, Toast.LENGTH_LONG).show();
        reloadStore();
    }

    @Override
    public void onClick(View v) {
        // The adapter's page counter decides which page the More footer loads next.
        if (v == moreView) {
            listAdapter.nextPage();
            loadList(listType, listAdapter.getPage(), listAdapter);
        } else {
            // Any other registered view, in practice the register button, starts a login.
            login();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnail loading pauses during a fling; ListHolder polls isPaused every 200 ms.
        listAdapter.setPaused(scrollState == SCROLL_STATE_FLING);
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The position indexes listAdapter directly; the footer sits after the items and is not
        // selectable.
        ThumbnailInfo item = (ThumbnailInfo) listAdapter.getItem(position);
        Intent i = new Intent(this, OSLWDetail.class);
        i.putExtra("lwpkey", item.getId());
        startActivity(i);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderIcon(R.drawable.option);
        // Item ids 1 to 4 pick list types, 5 and 6 the size filter, and 7 logs out.
        // onContextItemSelected relies on these ranges.
        if (v == menuButton) {
            menu.add(0, 1, 0, R.string.newest);
            menu.add(0, 2, 0, R.string.toprated);
            menu.add(0, 3, 0, R.string.mostused);
            menu.add(0, 4, 0, R.string.featured);
        } else if (v == sortMenuView) {
            menu.add(0, 5, 0, R.string.bymesize);
            menu.add(0, 6, 0, R.string.allsizes);
        } else {
            menu.add(0, 7, 0, R.string.logout);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id <= 4) {
            // For example, id 2 gives type 1. Picking a list type also drops any search query.
            listType = id - 1;
            searchQuery = "";
        } else if (id <= 6) {
            allSizes = id == 6;
        } else {
            // Logout deletes the saved account, empties the list and shows the login dialog
            // without reloading.
            new File(AppConfig.userFile).delete();
            userName = null;
            listAdapter.clear();
            registerButton.setVisibility(View.VISIBLE);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            showDialog(3);
            return true;
        }
        reloadStore();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 3:
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.option)
                .setTitle(R.string.login)
                .setView(loginView)
                .setPositiveButton(R.string.login, new BackgroundSyncClickListener(this))
                .setNeutralButton(R.string.register, new AppContext(this))
                .setNegativeButton(android.R.string.cancel, new FinishClickListener3(this))
                .setCancelable(false)
                .create();
        case 4:
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.warning)
                .setTitle(R.string.warning)
                .setMessage(R.string.neterr)
                .setPositiveButton(R.string.retry, new ShowDialogListener(this))
                .setNegativeButton(android.R.string.cancel, new NoopDialogListener(this))
                .create();
        case 5:
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.option)
                .setTitle(R.string.publish)
                .setView(publishView)
                .setPositiveButton(R.string.publish, new OptionClickListener(this))
                .setNegativeButton(android.R.string.cancel, new NoopOptionsListener(this))
                .create();
        default:
            return null;
        }
    }

    static int number(Properties p, String key) {
        try {
            // A missing key reads as "0", and text that is not a number gives 0; " 12 " gives 12.
            return Integer.parseInt(p.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // <store>/lwp_phone_<name>.jsp with the key/value pairs as query
    static String url(String name, String... params) {
        // For example, url("login", "u", "a b", "p", "x") yields storeBaseUrl +
        // "/lwp_phone_login.jsp?u=a+b&p=x". Params must come in key/value pairs, and a null value
        // becomes empty.
        StringBuilder url = new StringBuilder(AppConfig.storeBaseUrl).append("/lwp_phone_").append(name).append(".jsp");
        for (int i = 0; i < params.length; i += 2)
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], StandardCharsets.UTF_8));
        return url.toString();
    }

    // the server's Properties answer (the file is posted if given), null on a network error
    static Properties request(File upload, String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A stalled connect or read fails after 15 seconds with an IOException, which returns
            // null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (upload != null) {
                conn.setDoOutput(true);
                // Fixed-length streaming sends the file as the request body, with its length taken
                // from the file size.
                conn.setFixedLengthStreamingMode((int) upload.length());
                OutputStream out = conn.getOutputStream();
                copy(new FileInputStream(upload), out);
            }
            // Any status other than 200 returns null, just like an IO error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            Properties p = new Properties();
            try (InputStream in = conn.getInputStream()) {
                // The body is read as UTF-8 key=value lines into the Properties object.
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            return p;
        } catch (IOException e) {
            TagMatcher.logDebug("OSLWPubStore.request(): " + e);
            return null;
        }
    }

    // copies and closes both streams
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The finally block closes both streams even when the copy throws.
            TagMatcher.copy(in, out);
        } finally {
            in.close();
            out.close();
        }
    }
}
