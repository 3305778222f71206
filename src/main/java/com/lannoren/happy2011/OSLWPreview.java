package com.lannoren.happy2011;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Editor of a live wallpaper: restyles its elements and saves them, or plays it full screen ("edit"="0").
 */
public class OSLWPreview extends Activity {
    // number of simulated home screens
    static int desktopCount = 5;
    // progress of the spin bar that means no spin
    static final int spinRateCenter = 10;

    // the one engine, created before the surface is inflated
    final AppConfig engine = new AppConfig(this);
    private final Handler handler = new Handler();

    private String lwp;
    private boolean editMode;
    private boolean barsShown;
    private OSLWPreviewSurface surface;
    private View topBar, bottomBar, tabBar;
    private SeekBar angleSlider, alphaSlider, speedYSlider, redSlider, greenSlider, blueSlider;
    ProgressDialog progressDialog;

    boolean showHelp = true;
    boolean animate;
    boolean optionEnabled;
    CheckBox optionCheckBox;
    TextView deskLabel;
    SeekBar colorSlider, fadeSlider, spinRateSlider, speedXSlider, scaleSlider;
    int panelHeight;
    View colorTab, pinTab, shortcutTab, angleButton, animateButton;
    CheckBox animationView;
    View colorPanel, anglePanel, animatePanel, pinPanel;
    View showIconsButton, hideIconsButton, pinButton, unpinButton;
    List launcherApps;
    List resolveList;
    int selectedResolveIndex;
    Runnable launchersLoadedTask;

    static int getPageCount() {
        return desktopCount;
    }

    // back key on the set as wallpaper confirm: same as its cancel button
    static void handleCancel(OSLWPreview preview) {
        preview.optionEnabled = false;
        preview.optionCheckBox.setChecked(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(this);
        AppConfig.loadPreferences(getSharedPreferences("OSLW", MODE_PRIVATE));
        lwp = getIntent().getStringExtra("lwp");
        editMode = !"0".equals(getIntent().getStringExtra("edit"));
        Display display = getWindowManager().getDefaultDisplay();
        AppConfig.deviceWidth = display.getWidth();
        AppConfig.deviceHeight = display.getHeight();

        setContentView(R.layout.preview);
        surface = (OSLWPreviewSurface) findViewById(R.id.surface);
        topBar = findViewById(R.id.topbar);
        bottomBar = findViewById(R.id.bottombar);
        tabBar = findViewById(R.id.tabbar);
        anglePanel = findViewById(R.id.anglepanel);
        animatePanel = findViewById(R.id.animatepanel);
        colorPanel = findViewById(R.id.colorpanel);
        pinPanel = findViewById(R.id.pinpanel);

        findViewById(R.id.menu).setOnClickListener(new MenuClickListener(this));
        findViewById(R.id.help).setOnClickListener(new HelpDialogClickListener(this));
        deskLabel = (TextView) findViewById(R.id.desklabel);
        deskLabel.setText(getString(R.string.deskscreen) + desktopCount);
        SeekBar deskCount = (SeekBar) findViewById(R.id.deskcount);
        deskCount.setProgress(desktopCount - 2);
        deskCount.setOnSeekBarChangeListener(new DeskCountSeekListener(this));
        optionCheckBox = (CheckBox) findViewById(R.id.option);
        optionCheckBox.setOnCheckedChangeListener(new OptionCheckListener(this));

        angleSlider = (SeekBar) findViewById(R.id.angle);
        scaleSlider = (SeekBar) findViewById(R.id.scale);
        alphaSlider = (SeekBar) findViewById(R.id.alpha);
        findViewById(R.id.resetscale).setOnClickListener(new ResetScaleClickListener(this));
        findViewById(R.id.angleok).setOnClickListener(new ApplyPreviewClickListener(this));

        animationView = (CheckBox) findViewById(R.id.animateactive);
        animationView.setOnCheckedChangeListener(new ActiveCheckListener(this));
        speedXSlider = (SeekBar) findViewById(R.id.rotationstep);
        speedYSlider = (SeekBar) findViewById(R.id.spin);
        spinRateSlider = (SeekBar) findViewById(R.id.radius);
        fadeSlider = (SeekBar) findViewById(R.id.fade);
        findViewById(R.id.resetrotation).setOnClickListener(new ResetRotationClickListener(this));
        findViewById(R.id.resetradius).setOnClickListener(new ResetRadiusClickListener(this));
        findViewById(R.id.resetfade).setOnClickListener(new ResetFadeClickListener(this));
        findViewById(R.id.animateok).setOnClickListener(new UpdatePreviewClickListener(this));

        redSlider = (SeekBar) findViewById(R.id.red);
        greenSlider = (SeekBar) findViewById(R.id.green);
        blueSlider = (SeekBar) findViewById(R.id.blue);
        colorSlider = (SeekBar) findViewById(R.id.coloralpha);
        findViewById(R.id.colorok).setOnClickListener(new RefreshPreviewClickListener(this));

        showIconsButton = findViewById(R.id.showicons);
        hideIconsButton = findViewById(R.id.hideicons);
        pinButton = findViewById(R.id.pin);
        unpinButton = findViewById(R.id.unpin);
        PinPanelClickListener pinListener = new PinPanelClickListener(this);
        showIconsButton.setOnClickListener(pinListener);
        hideIconsButton.setOnClickListener(pinListener);
        pinButton.setOnClickListener(pinListener);
        unpinButton.setOnClickListener(pinListener);
        findViewById(R.id.pinok).setOnClickListener(new RepaintPreviewClickListener(this));

        angleButton = findViewById(R.id.tabangle);
        animateButton = findViewById(R.id.tabanimate);
        colorTab = findViewById(R.id.tabcolor);
        pinTab = findViewById(R.id.tabpin);
        shortcutTab = findViewById(R.id.tabshortcut);
        angleButton.setOnClickListener(new HelpAngleClickListener(this));
        animateButton.setOnClickListener(new HelpAnimateClickListener(this));
        colorTab.setOnClickListener(new ColorHelpClickListener(this));
        pinTab.setOnClickListener(new PinHelpClickListener(this));
        shortcutTab.setOnClickListener(new ShortcutHelpClickListener(this));
        syncControls();

        launchersLoadedTask = new ShortcutDialogRunnable(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(surface.redrawTask);
        surface.loading = false;
        surface.saving = false;
        engine.close();
        // the editor changed the shared screen statics: the wallpaper reloads
        OSLWService service = OSLWService.getInstance();
        if (service != null) service.reloadEngine();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case 0:
            builder.setIcon(R.drawable.help).setTitle(R.string.help).setMessage(R.string.help_editor_text)
                    .setPositiveButton(android.R.string.ok, new NoopDialogListenerA(this));
            break;
        case 1:
            builder.setTitle(R.string.editor_reset).setMessage(R.string.editor_resetmsg)
                    .setPositiveButton(android.R.string.ok, new PreviewResetListener(this))
                    .setNegativeButton(android.R.string.cancel, new NoopDialogListenerB(this));
            break;
        default:
            builder.setTitle(R.string.editor_setaswallpaper).setMessage(R.string.editor_setaswallpapermsg)
                    .setPositiveButton(android.R.string.ok, new NoopDialogListenerC(this))
                    .setNegativeButton(android.R.string.cancel, new CancelPreviewListener(this))
                    .setOnCancelListener(new PreviewCancelListener(this));
            break;
        }
        return builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode) {
            menu.add(0, 1, 0, R.string.editor_save);
            menu.add(0, 2, 1, R.string.editor_reset);
        }
        menu.add(0, 5, 3, R.string.quit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            save();
            break;
        case 2:
            showDialog(1);
            break;
        default:
            // leaves without saving
            finish();
            break;
        }
        return true;
    }

    // writes the elements' state, unshifted by the current page, then leaves
    final void save() {
        surface.startSaving();
        AppConfig.offsetX = AppConfig.offsetY = 0;
        boolean ok = engine.saveState();
        surface.saving = false;
        Toast.makeText(this, ok ? R.string.saveok : R.string.savefail, Toast.LENGTH_SHORT).show();
        if (optionEnabled) setAsWallpaper();
        finish();
    }

    // makes this LWP the wallpaper: the running one reloads, otherwise the chooser opens
    final void setAsWallpaper() {
        TagMatcher.writeTextFile(AppConfig.defaultFile, lwp);
        OSLWService service = OSLWService.getInstance();
        if (service != null) service.reloadEngine();
        else startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
    }

    final AppConfig getEngine() {
        return engine;
    }

    final Handler getHandler() {
        return handler;
    }

    final String getLwpPath() {
        return lwp;
    }

    final boolean isEditMode() {
        return editMode;
    }

    // shows or hides the editing bars; shown with a selection, the controls take its values
    final void setBarsShown(boolean show) {
        barsShown = show;
        topBar.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && engine.getSelectedIndex() >= 0) syncControls();
    }

    final boolean areBarsShown() {
        return barsShown;
    }

    // play mode: taps act as on the wallpaper
    final void onLoaded() {
        engine.setActive(false);
    }

    final int getTopBarHeight() {
        return topBar.getVisibility() == View.VISIBLE ? topBar.getHeight() : 0;
    }

    final int getBottomBarHeight() {
        return bottomBar.getVisibility() == View.VISIBLE ? tabBar.getHeight() + panelHeight : 0;
    }

    final void openMenu() {
        openOptionsMenu();
    }

    // applies the animate flag and redraws at once
    final void refresh() {
        engine.setElementsActive(animate);
        surface.recenter();
        redraw();
    }

    private void redraw() {
        handler.removeCallbacks(surface.redrawTask);
        handler.post(surface.redrawTask);
    }

    final void onPanelClose() {
        hidePanels();
        redraw();
    }

    final void hidePanels() {
        anglePanel.setVisibility(View.GONE);
        animatePanel.setVisibility(View.GONE);
        colorPanel.setVisibility(View.GONE);
        pinPanel.setVisibility(View.GONE);
        panelHeight = 0;
        highlightTab(null);
    }

    final void highlightTab(View tab) {
        angleButton.setSelected(tab == angleButton);
        animateButton.setSelected(tab == animateButton);
        colorTab.setSelected(tab == colorTab);
        pinTab.setSelected(tab == pinTab);
        shortcutTab.setSelected(tab == shortcutTab);
    }

    // a tab is marked as the current one; the animate box is checked
    final void highlight(View view) {
        if (view == animationView) animationView.setChecked(true);
        else highlightTab(view);
    }

    // ends a pending app choice
    final void endAppChoice() {
        selectedResolveIndex = 0;
        if (progressDialog != null) progressDialog.dismiss();
    }

    final void refreshLayout() {
        endAppChoice();
        findViewById(R.id.previewroot).requestLayout();
    }

    // help for a tab; OK on the shortcut help goes on to the app choice
    final void showHelp(int titleRes, int textRes, int iconRes) {
        new AlertDialog.Builder(this).setIcon(iconRes).setTitle(titleRes).setMessage(textRes)
                .setPositiveButton(android.R.string.ok, new ShortcutDialogListener(this, iconRes)).show();
    }

    // lists the launcher apps in the background, then shows the app choice
    final void createShortcut() {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.editor_loadapps), true, false);
        new Thread(new PreviewLoaderRunnable(this)).start();
    }

    final void saveShortcut(String component) {
        engine.setSelectedShortcut(component);
    }

    final void closeAppChoice() {
        endAppChoice();
        highlightTab(null);
        redraw();
    }

    // sets the controls from the selected element without writing them back
    private void syncControls() {
        int angle = engine.getSelectedRotation();
        int color = engine.getSelectedColorFilter();
        setBar(angleSlider, angle < 180 ? angle + 180 : angle - 180, new AngleSeekListener(this));
        setBar(scaleSlider, Math.round((engine.getSelectedScale() - 1f) / 0.02f) + 50, new ScaleSeekListener(this));
        setBar(alphaSlider, engine.getSelectedAlpha(), new SelectedAlphaSeekListener(this));
        setBar(speedXSlider, engine.getSelectedSpeedX() + 50, new RotationStepSeekListener(this));
        setBar(speedYSlider, engine.getSelectedSpeedY() + 50, new SpinSeekListener(this));
        setBar(spinRateSlider, engine.getSelectedSpinRate() + spinRateCenter, new RadiusSeekListener(this));
        setBar(fadeSlider, engine.getSelectedFadeSpeed(), new AlphaFadeSeekListener(this));
        setBar(redSlider, (color >> 16) & 0xff, new RedSeekListener(this));
        setBar(greenSlider, (color >> 8) & 0xff, new GreenSeekListener(this));
        setBar(blueSlider, color & 0xff, new BlueSeekListener(this));
        setBar(colorSlider, (color >>> 24), new AlphaChannelListener(this));
    }

    private static void setBar(SeekBar bar, int progress, SeekBar.OnSeekBarChangeListener listener) {
        bar.setOnSeekBarChangeListener(null);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(listener);
    }
}
