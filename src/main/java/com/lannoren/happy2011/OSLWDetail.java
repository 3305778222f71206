package com.lannoren.happy2011;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Properties;

/**
 * One live wallpaper of the online store: its information and comments, download and install, live preview.
 */
public class OSLWDetail extends Activity implements View.OnClickListener {

    boolean destroyed;
    boolean networkError;
    boolean downloadFailed;
    boolean installed;
    volatile boolean cancelled;
    ProgressDialog waitDialog;
    ProgressDialog progressDialog;
    Runnable loginTask = new DetailTask(this, DetailTask.LOGIN);
    Properties loginResult;
    EditText usernameEdit;
    EditText passwordEdit;
    EditText inputEdit;
    Bundle extras;
    View installedView;
    View downloadView;
    Properties info;
    Bitmap thumb;
    private String key;
    private CommentAdapter commentAdapter;
    private RatingBar rateBar;
    private String commentUrl;
    private Handler progressHandler;
    private View loginView;
    private View commentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        // the store sends lwpkey, My Store sends lwp
        extras = getIntent().getExtras();
        key = extras.getString("lwpkey");
        if (key == null) {
            key = extras.getString("lwp");
            extras.putString("lwpkey", key);
        }
        downloadView = findViewById(R.id.download);
        installedView = findViewById(R.id.installed);
        downloadView.setOnClickListener(this);
        installedView.setOnClickListener(this);
        findViewById(R.id.comment).setOnClickListener(this);
        findViewById(R.id.watch).setOnClickListener(this);
        installed = new File(AppConfig.lwpDir, key).exists();
        installedView.setVisibility(installed ? View.VISIBLE : View.GONE);
        downloadView.setVisibility(installed ? View.GONE : View.VISIBLE);
        commentAdapter = new CommentAdapter(this);
        ((ListView) findViewById(R.id.dcomments)).setAdapter(commentAdapter);
        progressHandler = new ProgressHandler(this);
        loginView = LayoutInflater.from(this).inflate(R.layout.logindlg, null);
        usernameEdit = (EditText) loginView.findViewById(R.id.username);
        passwordEdit = (EditText) loginView.findViewById(R.id.password);
        commentView = LayoutInflater.from(this).inflate(R.layout.commentdlg, null);
        inputEdit = (EditText) commentView.findViewById(R.id.commenttext);
        rateBar = (RatingBar) commentView.findViewById(R.id.commentrate);
        new Thread(new DetailReloadTask(this)).start();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    // background: information and comments
    void reload() {
        info = OSLWPubStore.request(null, OSLWPubStore.url("detail", "k", key));
        runOnUiThread(new DetailRefreshTask(this));
    }

    void refresh() {
        if (destroyed)
            return;
        if (info == null) {
            TagMatcher.showAlert(this, getString(R.string.warning), R.drawable.warning, getString(R.string.neterr));
            return;
        }
        if (!"0".equals(info.getProperty("rsp")))
            return;
        ((TextView) findViewById(R.id.dtitle)).setText(info.getProperty("title"));
        ((TextView) findViewById(R.id.dauthor)).setText(info.getProperty("author"));
        ((TextView) findViewById(R.id.ddesc)).setText(info.getProperty("desc"));
        ((TextView) findViewById(R.id.dago)).setText(TagMatcher.formatTimeAgo(this, number("age")));
        ((TextView) findViewById(R.id.dused)).setText(new DecimalFormat("#,###,###").format(number("used"))
                + " " + getString(R.string.used));
        ((RatingBar) findViewById(R.id.drating)).setRating(number("ratesum") / (float) Math.max(1, number("ratecount")));
        commentAdapter.clear();
        for (int j = 0; j < number("ccount"); j++)
            commentAdapter.add(new ListItem(info.getProperty("c." + j + ".user"), info.getProperty("c." + j + ".date"),
                    info.getProperty("c." + j + ".text"), number("c." + j + ".rate")));
        if (thumb == null)
            new Thread(new DetailHolder(this)).start();
    }

    void setupThumb() {
        if (thumb != null)
            ((ImageView) findViewById(R.id.dthumb)).setImageBitmap(thumb);
    }

    private int number(String name) {
        return OSLWPubStore.number(info, name);
    }

    // background part of the login dialog
    final void checkLogin() {
        loginResult = OSLWPubStore.request(null, OSLWPubStore.url("login", "u", usernameEdit.getText().toString().trim(),
                "p", passwordEdit.getText().toString()));
        runOnUiThread(new LoginResultTask(this));
    }

    // sends the rating with the comment ("" rates only); asks for a login first
    void submitInput(String comment) {
        Properties user = TagMatcher.loadUserInfo(AppConfig.userFile);
        if (user == null) {
            showDialog(3);
            return;
        }
        commentUrl = OSLWPubStore.url("comment", "k", key, "u", user.getProperty("username"),
                "p", user.getProperty("password"), "r", String.valueOf((int) rateBar.getRating()), "c", comment);
        inputEdit.setText("");
        new Thread(new DetailTask(this, DetailTask.COMMENT)).start();
    }

    final void sendComment() {
        OSLWPubStore.request(null, commentUrl);
        reload();
    }

    // background: the package to lwp/<key> with progress, its md5 to cac/n.txt, the preview to lwp/<key>.p
    final void download() {
        File archive = new File(AppConfig.lwpDir, key);
        TagMatcher.existsOrCreateDir(AppConfig.lwpDir, true);
        TagMatcher.existsOrCreateDir(AppConfig.cacheDir, true);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(OSLWPubStore.url("download", "k", key)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            long total = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : 0;
            long current = 0;
            if (total > 0) {
                byte[] buf = new byte[8192];
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
                    for (int n; !cancelled && (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        current += n;
                        Message msg = progressHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putInt("type", 1000);
                        b.putLong("total", total);
                        b.putLong("current", current);
                        msg.setData(b);
                        progressHandler.sendMessage(msg);
                    }
                }
            }
            downloadFailed = total <= 0 || current != total;
            if (!downloadFailed && !cancelled) {
                OSLWPubStore.copy(new URL(OSLWPubStore.url("md5", "k", key)).openStream(),
                        new FileOutputStream(AppConfig.cacheDir + "/n.txt"));
                // the package stays without its preview if that fails
                if (info != null && info.getProperty("thumb") != null)
                    try {
                        OSLWPubStore.copy(new URL(info.getProperty("thumb")).openStream(), new FileOutputStream(archive + ".p"));
                    } catch (IOException e) {
                        TagMatcher.logDebug("OSLWDetail.download(): " + e);
                    }
            }
        } catch (IOException e) {
            TagMatcher.logDebug("OSLWDetail.download(): " + e);
            networkError = true;
        }
        if (cancelled || networkError || downloadFailed) {
            archive.delete();
            new File(archive + ".p").delete();
        }
        if (!cancelled)
            runOnUiThread(new DownloadDoneTask(this));
    }

    // true if the downloaded package has this md5; it is then listed in My Store, else removed
    boolean verifyMd5(String md5) {
        File archive = new File(AppConfig.lwpDir, key);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            OSLWPubStore.copy(new DigestInputStream(new FileInputStream(archive), digest), OutputStream.nullOutputStream());
            if (md5 != null && md5.trim().equalsIgnoreCase(String.format("%032x", new BigInteger(1, digest.digest()))))
                return TagMatcher.saveLwpAs(AppConfig.listFile, key, info == null ? key : info.getProperty("title"));
        } catch (Exception e) {
            TagMatcher.logDebug("OSLWDetail.verifyMd5(): " + e);
        }
        archive.delete();
        new File(archive + ".p").delete();
        return false;
    }

    void finishDownload() {
        progressDialog.dismiss();
        downloadView.setEnabled(true);
    }

    void onDialogCancelled() {
        cancelled = true;
        downloadView.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.download) {
            cancelled = networkError = downloadFailed = false;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setOnCancelListener(new DialogCancelListener(this));
            progressDialog.show();
            downloadView.setEnabled(false);
            new Thread(new DetailTask(this, DetailTask.DOWNLOAD)).start();
        } else if (id == R.id.installed) {
            TagMatcher.startImport(this, key);
        } else if (id == R.id.comment) {
            showDialog(1);
        } else if (info != null) {
            Intent i = new Intent(this, OSLWWatch.class);
            i.putExtra("k", key);
            i.putExtra("ww", info.getProperty("ww"));
            i.putExtra("wh", info.getProperty("wh"));
            i.putExtra("name", info.getProperty("title"));
            startActivity(i);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.option)
                .setTitle(R.string.comment)
                .setView(commentView)
                .setPositiveButton(R.string.comment, new SubmitInputClickListener(this))
                .setNeutralButton(R.string.rateonly, new ClearInputClickListener(this))
                .setNegativeButton(android.R.string.cancel, new DialogIgnoreClickListener(this))
                .create();
        case 3:
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.option)
                .setTitle(R.string.login)
                .setView(loginView)
                .setPositiveButton(R.string.login, new StartBackgroundClickListener(this))
                .setNegativeButton(android.R.string.cancel, new DialogCloseClickListener(this))
                .create();
        default:
            return null;
        }
    }
}
