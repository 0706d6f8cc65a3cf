/*
 * Builds the whole app interface in code, with no layout files: a home monitor page, panels for
 * settings, voices, gift sounds, developer contact and donation, and a slide-in menu, all swapped
 * inside one host frame. The live session itself runs in LiveService. This activity starts and
 * stops that service and reads its static fields (active, status, voiceWarning, COUNTS, EVENTS),
 * redrawing them in render whenever the service calls the observer registered in onStart. Settings
 * are written straight to the "live" SharedPreferences as each control changes, so no save step is
 * needed. Gift audio choices go through the system document picker, and persistable grants or
 * private clip files are released once no gift refers to them.
 */
package com.syvabex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the audio document picker started in
     * editSound.
     */
    private static final int PICK_GIFT_AUDIO = 42;

    /**
     * Contact number shown on the developer and donation pages and copied to the clipboard by the
     * donation page.
     */
    private static final String PHONE = "+15550100000";

    /**
     * Shown as text on the developer page and opened by its website button through openLink.
     */
    private static final String WEBSITE = "https://developer.example";

    /**
     * Chat link opened by the developer page's primary button.
     */
    private static final String WHATSAPP = "https://wa.me/15550100000";

    /**
     * ARGB colours shared by all views: TEXT for body text and icon tints, MUTED for secondary
     * text and unchecked boxes, LINE for borders and dividers, and LIVE for the connected state
     * and the waveform.
     */
    private static final int TEXT = 0xff191c30, MUTED = 0xff565d75, LINE = 0xffe2e5f0,
            LIVE = 0xff18713a;

    /**
     * Indexed by event type, in the same order as LiveService.TYPES and LABELS. It needs at least
     * as many entries as TYPES, because addMetric and the settings rows index it by type position,
     * and render indexes it by RecentEvent.type.
     */
    private static final int[] EVENT_ICONS =
            {R.drawable.ic_comment, R.drawable.ic_gift, R.drawable.ic_follow, R.drawable.ic_like};

    /**
     * Identifies which page is mounted in pageHost. onBackPressed and onCreate's restore branch
     * switch on it, and onSaveInstanceState stores its name.
     */
    private enum Screen {
        HOME,
        SETTINGS,
        VOICES,
        SOUNDS,
        DEVELOPER,
        SUPPORT
    }

    /**
     * Read once from R.color.syvabex_red in onCreate, before any button is styled, because
     * styleAction and addEventOption read it when they build views.
     */
    private int accent;

    /**
     * Holds exactly one page as child 0, plus the drawer overlay as child 1 while the menu is
     * open. showMenu and closeMenu rely on the page being child 0.
     */
    private FrameLayout pageHost;

    /**
     * Built once in onCreate and remounted by showHome, so the home views and the arrays filled
     * from them stay alive while other panels are shown.
     */
    private ScrollView home;

    /**
     * The mounted page. It is set only by mount and stays null until the first showHome call in
     * onCreate.
     */
    private Screen screen;

    /**
     * Non-null exactly while the menu overlay is attached, so it doubles as the menu-open flag for
     * toggling, back handling and the waveform.
     */
    private FrameLayout drawer;

    private ImageButton menuButton;

    private SharedPreferences preferences;

    private EditText username;

    private Button connect;

    private TextView prominentVoiceWarning, state;

    private View statusDot;

    private LinearLayout accountField;

    private LiveWaveform waveform;

    /**
     * Ten reusable activity rows. render shows one per entry in LiveService.EVENTS and hides the
     * rest, so EVENTS must never hold more than RECENT_LIMIT entries.
     */
    private final LinearLayout[] eventRows = new LinearLayout[LiveService.RECENT_LIMIT];

    private final ImageView[] eventIcons = new ImageView[LiveService.RECENT_LIMIT];

    private final TextView[] eventLabels = new TextView[LiveService.RECENT_LIMIT];

    /**
     * One value TextView per event type, filled by addMetric and updated by render from
     * LiveService.COUNTS.
     */
    private final TextView[] metricValues = new TextView[LiveService.TYPES.length];

    private TextView emptyFeed;

    /**
     * Exists only while the settings page is mounted. mount closes it and clears it on every page
     * switch, so its speech engine is shut down once the user leaves settings.
     */
    private VoicePicker picker;

    /**
     * donationShown and supportFromLaunch survive recreation through the saved bundle. resumed
     * tracks onResume/onPause so the waveform animates only while the activity is in the
     * foreground.
     */
    private boolean donationShown, supportFromLaunch, resumed;

    /**
     * Key of the gift sound waiting for a document-picker result. It is saved in the bundle
     * because the activity may be recreated while the picker is open.
     */
    private String pendingSound;

    /**
     * One shared player, so starting a new preview or stopping in onPause, in the dismiss listener
     * or in the sound toggles always affects the same playback.
     */
    private final GiftAudio soundPreview = new GiftAudio();

    /**
     * Kept in a field so onStop can compare identity and clear LiveService.observer only if it
     * still points at this instance.
     */
    private final Runnable observer = this::render;

    @Override
    public void onCreate(Bundle stateBundle) {
        super.onCreate(stateBundle);
        // Every setting, gift-sound entry and the last username lives in this single private file.
        // releaseUnusedAudio scans all of its keys.
        preferences = getSharedPreferences(LiveService.PREFS, MODE_PRIVATE);
        accent = getColor(R.color.syvabex_red);

        LinearLayout root = vertical();
        // From API 30 the root is padded by the system-bar insets so content stays clear of status
        // and navigation bars. On older versions no padding is applied and the insets are returned
        // unchanged.
        root.setOnApplyWindowInsetsListener(
                (view, insets) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets bars =
                                insets.getInsets(WindowInsets.Type.systemBars());
                        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    }
                    return insets;
                });
        setContentView(root);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(8), dp(20), dp(8));
        root.addView(header);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.syvabex_logo);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setPadding(dp(12), 0, dp(4), 0);
        header.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView title = label(brand, "SyvaBex", 24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView slogan = label(brand, "Monitor de TikTok LIVE", 13);
        slogan.setTextColor(MUTED);

        menuButton = new ImageButton(this);
        menuButton.setImageResource(R.drawable.ic_menu);
        menuButton.setColorFilter(TEXT);
        menuButton.setContentDescription("Abrir menú");
        menuButton.setBackground(ripple(Color.TRANSPARENT, Color.TRANSPARENT, 12));
        // The same button both opens and closes the menu, choosing by whether the drawer overlay
        // currently exists.
        menuButton.setOnClickListener(
                view -> {
                    if (drawer == null) showMenu();
                    else closeMenu();
                });
        header.addView(menuButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        divider(root);

        pageHost = new FrameLayout(this);
        root.addView(pageHost, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        home = newScroll();
        LinearLayout page = pageContent(home);

        LinearLayout connection = vertical();
        page.addView(connection);

        LinearLayout liveStatus = new LinearLayout(this);
        liveStatus.setGravity(Gravity.CENTER_VERTICAL);
        connection.addView(liveStatus);

        statusDot = new View(this);
        liveStatus.addView(statusDot, new LinearLayout.LayoutParams(dp(9), dp(9)));
        state = label(liveStatus, "", 14);
        state.setPadding(dp(8), 0, 0, 0);

        TextView heading = label(connection, "Conecta a tu directo", 25);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(0, dp(8), 0, dp(14));

        accountField = vertical();
        accountField.setPadding(dp(14), dp(7), dp(14), dp(7));
        TextView usernameLabel = label(accountField, "Usuario de TikTok", 12);
        usernameLabel.setTextColor(MUTED);
        username = new EditText(this);
        username.setSingleLine(true);
        // The visible-password variation is combined with plain text input to keep a plain
        // single-line text keyboard for the account name.
        username.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        username.setTextSize(16);
        username.setTextColor(TEXT);
        username.setHintTextColor(MUTED);
        username.setHint("@usuario");
        // Prefills the last account stored by toggleSession, which is saved with its leading @.
        username.setText(preferences.getString("username", ""));
        username.setPadding(0, dp(4), 0, dp(4));
        username.setMinHeight(dp(34));
        username.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout usernameRow = new LinearLayout(this);
        usernameRow.setGravity(Gravity.CENTER_VERTICAL);
        usernameRow.addView(username, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Hidden at first. updateWaveform shows it only when the service reports a live
        // connection.
        waveform = new LiveWaveform(this, LIVE);
        waveform.setVisibility(View.GONE);
        LinearLayout.LayoutParams wave = new LinearLayout.LayoutParams(dp(36), dp(22));
        wave.setMarginStart(dp(8));
        usernameRow.addView(waveform, wave);
        accountField.addView(usernameRow);
        connection.addView(accountField);

        // Starts with empty text. render fills in "Conectar" or "Desconectar" and the matching
        // style, because its text comparison always differs on the first call.
        connect = actionButton("", 0, true, this::toggleSession);
        addSpaced(connection, connect, 14);

        prominentVoiceWarning = label(page, "", 14);
        prominentVoiceWarning.setTextColor(0xffad6200);
        prominentVoiceWarning.setVisibility(View.GONE);

        heading(page, "Resumen del directo");
        // Lays the metrics out two per row: with four types, rows cover indices 0–1 and 2–3. TYPES
        // must have an even length, or the second column of the last row would run past
        // metricValues.
        for (int index = 0; index < metricValues.length; index += 2) {
            LinearLayout metricRow = new LinearLayout(this);
            addSpaced(page, metricRow, 8);
            for (int column = index; column < index + 2; column++)
                addMetric(metricRow, column, column == index);
        }

        heading(page, "Actividad reciente");
        LinearLayout activity = vertical();
        activity.setBackground(surface(Color.WHITE, LINE, 16));
        addSpaced(page, activity, 10);
        emptyFeed = label(activity, "Aún no hay eventos", 14);
        emptyFeed.setGravity(Gravity.CENTER);
        emptyFeed.setMinHeight(dp(82));
        emptyFeed.setTextColor(MUTED);
        emptyFeed.setPadding(dp(16), dp(16), dp(16), dp(16));
        for (int eventIndex = 0; eventIndex < eventRows.length; eventIndex++)
            addEventRow(activity, eventIndex);

        // Mounting home first sets screen and calls render, so a restored or launch-time panel
        // mounted afterwards replaces a fully initialised home page.
        showHome();
        if (stateBundle != null) {
            donationShown = stateBundle.getBoolean("donationShown");
            supportFromLaunch = stateBundle.getBoolean("supportFromLaunch");
            pendingSound = stateBundle.getString("pendingSound");
            // SETTINGS and VOICES both restore to the settings page. The voice list is filled from
            // a speech engine that a freshly created picker has not yet initialised, so it cannot
            // be rebuilt at this point.
            switch (Screen.valueOf(stateBundle.getString("screen", Screen.HOME.name()))) {
                case SETTINGS, VOICES -> showSettings();
                case SOUNDS -> showSounds();
                case DEVELOPER -> showDeveloper();
                case SUPPORT -> showDonation();
                default -> {}
            }
            // Posted so the menu opens after the restored page is mounted and the current setup
            // finishes. showMenu still falls back to the display width if the host has not been
            // laid out yet.
            if (stateBundle.getBoolean("drawerOpen")) pageHost.post(this::showMenu);
        }
        // The donation page appears on every fresh creation, except when the launch intent carries
        // the OPEN_MONITOR action. donationShown, restored from the bundle, keeps rotations from
        // showing it again.
        if (!donationShown && !LiveService.OPEN_MONITOR.equals(getIntent().getAction())) {
            donationShown = true;
            supportFromLaunch = true;
            showDonation();
        }
    }

    /**
     * The early return makes repeated calls harmless, for example a posted restore call racing a
     * tap on the menu button.
     */
    private void showMenu() {
        if (drawer != null) return;
        // Hides the keyboard and drops focus first, so the username field does not stay active
        // underneath the overlay.
        View focused = getCurrentFocus();
        if (focused != null) {
            getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        drawer = new FrameLayout(this);
        View backdrop = new View(this);
        backdrop.setBackgroundColor(0x600f1018);
        backdrop.setOnClickListener(view -> closeMenu());
        backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        drawer.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The panel is clickable so taps inside it are consumed rather than reaching the backdrop
        // behind it, which closes the menu.
        ScrollView panel = newScroll();
        panel.setBackgroundColor(Color.WHITE);
        panel.setElevation(dp(10));
        panel.setClickable(true);
        panel.setAccessibilityPaneTitle("Menú");
        int width = pageHost.getWidth();
        if (width == 0) width = getResources().getDisplayMetrics().widthPixels;
        // Leaves a 48dp strip of backdrop and caps the panel at 320dp, with a 1dp floor for very
        // narrow hosts. For a 360dp-wide host: min(320, max(1, 312)) gives 312dp. For a 400dp host
        // the cap gives 320dp.
        int panelWidth = Math.min(dp(320), Math.max(dp(1), width - dp(48)));
        drawer.addView(panel, new FrameLayout.LayoutParams(panelWidth, MATCH_PARENT, Gravity.START));

        LinearLayout content = pageContent(panel);
        TextView title = label(content, "Menú", 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setAccessibilityHeading(true);
        LinearLayout menuItems = card();
        addSpaced(content, menuItems, 12);
        menuAction(menuItems, R.drawable.ic_settings, "Configuración", this::showSettings);
        menuAction(menuItems, R.drawable.ic_voice, "Sonidos de regalos", this::showSounds);
        menuAction(menuItems, R.drawable.ic_person, "Desarrollador", this::showDeveloper);
        // Opening the donation page from the menu clears supportFromLaunch, so its secondary
        // button reads "Volver al inicio" instead of "Ahora no".
        menuAction(
                menuItems,
                R.drawable.ic_support,
                "Apoyar por Yape",
                () -> {
                    supportFromLaunch = false;
                    showDonation();
                });
        // The menu closes before the confirmation dialog appears, so cancelling the dialog leaves
        // the user on the page without the overlay.
        menuAction(
                menuItems,
                R.drawable.ic_exit,
                "Cerrar SyvaBex",
                () -> {
                    closeMenu();
                    confirmClose();
                });

        // Child 0 is the mounted page, since the drawer is added after it. Hiding the page from
        // accessibility keeps screen readers inside the menu while it is open.
        pageHost.getChildAt(0)
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        pageHost.addView(drawer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        menuButton.setContentDescription("Cerrar menú");
        content.requestFocus();
        // The waveform stops animating while the drawer covers the home page.
        updateWaveform();
        // Slides the panel in from the leading edge only when system animations are enabled. In
        // left-to-right layouts it starts one panel width to the left (-panelWidth); in
        // right-to-left layouts it starts to the right.
        if (ValueAnimator.areAnimatorsEnabled()) {
            int opening = pageHost.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1 : -1;
            panel.setTranslationX(opening * panelWidth);
            panel.animate().translationX(0).setDuration(200).start();
        }
    }

    /**
     * Removing the overlay view is enough to close the menu, because the panel and backdrop belong
     * only to it. Clearing drawer afterwards re-enables the toggle and the waveform.
     */
    private void closeMenu() {
        if (drawer == null) return;
        pageHost.removeView(drawer);
        drawer = null;
        pageHost
                .getChildAt(0)
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        menuButton.setContentDescription("Abrir menú");
        updateWaveform();
    }

    /**
     * Adds a full-width list row: a start icon, the text and a trailing arrow. It is reused for
     * menu entries, gift-sound rows and voice choices.
     */
    private void menuAction(
            LinearLayout menu, int iconResource, String text, Runnable onClick) {
        // A divider is inserted only between items, so the first row of each card has no line
        // above it.
        if (menu.getChildCount() > 0) divider(menu);
        Button item = actionButton(text, iconResource, false, onClick);
        item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        item.setTextColor(TEXT);
        item.setCompoundDrawableTintList(ColorStateList.valueOf(TEXT));
        item.setCompoundDrawablesRelativeWithIntrinsicBounds(
                iconResource, 0, R.drawable.ic_next, 0);
        item.setBackground(ripple(Color.WHITE, Color.TRANSPARENT, 12));
        menu.addView(item);
    }

    /**
     * Builds every button in the app. The state-list animator is removed so buttons have no
     * elevation shadow on press. Both TextView.setMinHeight and View.setMinimumHeight are set to
     * 48dp so the touch target holds whichever minimum the layout consults.
     */
    private Button actionButton(String text, int icon, boolean primary, Runnable onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setStateListAnimator(null);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setCompoundDrawablePadding(dp(8));
        styleAction(button, primary);
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    /**
     * Primary buttons get white text on an accent fill. Secondary buttons get accent text on white
     * with an accent border. render calls this again to flip the connect button between the two
     * styles.
     */
    private void styleAction(Button button, boolean primary) {
        int foreground = primary ? Color.WHITE : accent;
        button.setTextColor(foreground);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(foreground));
        button.setBackground(
                ripple(primary ? accent : Color.WHITE, primary ? Color.TRANSPARENT : accent, 12));
        button.setPadding(dp(14), 0, dp(14), 0);
    }

    /**
     * Closing stops LiveService explicitly before finishing and removing the task, so the
     * background connection does not outlive the app.
     */
    private void confirmClose() {
        new AlertDialog.Builder(this)
                .setTitle("¿Cerrar SyvaBex?")
                .setMessage(
                        "Se cerrará la app y se detendrán la conexión al directo, la lectura"
                                + " y el servicio en segundo plano.")
                .setNegativeButton("Seguir usando", null)
                .setPositiveButton(
                        "Cerrar SyvaBex",
                        (dialog, button) -> {
                            stopService(new Intent(this, LiveService.class));
                            finishAndRemoveTask();
                        })
                .show();
    }

    /**
     * Every control writes its preference on change, so the "Listo" button only navigates home and
     * saves nothing itself.
     */
    private void showSettings() {
        LinearLayout page = openPanel(Screen.SETTINGS, "Configuración de voz");
        Button speech =
                actionButton(
                        "Ajustes de voz de Android",
                        R.drawable.ic_voice,
                        false,
                        () -> {
                            // Tries the text-to-speech settings screen first and falls back to the
                            // general settings screen when no activity handles that action.
                            try {
                                startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                            } catch (ActivityNotFoundException ignored) {
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        });
        addSpaced(page, speech, 10);
        Button notifications =
                actionButton(
                        "Permitir notificaciones",
                        R.drawable.ic_settings,
                        false,
                        () -> {
                            Intent notificationSettings =
                                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            notificationSettings.putExtra(
                                    Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(notificationSettings);
                        });
        addSpaced(page, notifications, 10);
        // Building the picker starts a speech engine. mount closes it again when the user leaves
        // this page.
        picker = new VoicePicker(page);
        // Rate is stored as a percentage from -50 to 100 (default 25); queue is a count from 1 to
        // 10 (default 3).
        addSlider(page, "Velocidad de voz", "rate", -50, 100, 25, "%");
        addSlider(page, "Mensajes en cola", "queue", 1, 10, 3, "");

        Switch emoji = new Switch(this);
        emoji.setText("Leer emojis");
        emoji.setTextColor(TEXT);
        emoji.setTextSize(15);
        emoji.setPadding(dp(14), 0, dp(14), 0);
        emoji.setMinHeight(dp(48));
        emoji.setBackground(surface(Color.WHITE, LINE, 12));
        emoji.setChecked(preferences.getBoolean("emoji", false));
        emoji.setOnCheckedChangeListener(
                (view, checked) -> preferences.edit().putBoolean("emoji", checked).apply());
        addSpaced(page, emoji, 8);

        heading(page, "Lectura de eventos");
        // The header's flexible spacer and fixed 48dp and 82dp column labels match the checkbox
        // slot widths below, so each header sits over its column.
        LinearLayout columnHeader = eventSettingRow();
        columnHeader.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        columnLabel(columnHeader, "Leer", 48);
        columnLabel(columnHeader, "Decir nombre", 82);
        page.addView(columnHeader);
        LinearLayout events = card();
        addSpaced(page, events, 4);
        for (int index = 0; index < LiveService.TYPES.length; index++) {
            String type = LiveService.TYPES[index];
            if (index > 0) divider(events);
            LinearLayout row = eventSettingRow();
            row.setMinimumHeight(dp(48));
            row.addView(icon(EVENT_ICONS[index], TEXT), new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView name = label(row, LiveService.LABELS[index], 14);
            name.setPadding(dp(8), 0, 0, 0);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Reading defaults to on only for the first two event types. Saying the name defaults
            // to on for all of them. The name option is stored under the type key with a "name_"
            // prefix.
            addEventOption(row, "Leer " + LiveService.LABELS[index], type, index < 2, 48);
            addEventOption(row, "Decir nombre: " + LiveService.LABELS[index], "name_" + type, true, 82);
            events.addView(row);
        }
        addSpaced(page, actionButton("Listo", R.drawable.ic_check, true, this::showHome), 20);
    }

    /**
     * Rebuilt from preferences each time it is shown, which is how changes made in the editor
     * dialog and the picker result become visible.
     */
    private void showSounds() {
        LinearLayout page = openPanel(Screen.SOUNDS, "Sonidos de regalos");
        Switch enabled = new Switch(this);
        enabled.setText("Activar todos los sonidos");
        enabled.setMinHeight(dp(48));
        enabled.setChecked(preferences.getBoolean("gift_sounds_enabled", true));
        enabled.setOnCheckedChangeListener((view, checked) -> {
            preferences.edit().putBoolean("gift_sounds_enabled", checked).apply();
            // Turning all sounds off also stops any preview that is currently playing.
            if (!checked) soundPreview.stop();
        });
        page.addView(enabled);
        label(page, "El sonido general se usa cuando el regalo no tiene un audio asignado.", 14);

        LinearLayout sounds = card();
        addSpaced(page, sounds, 12);
        // "@general" is the key for the fallback sound, used when a gift has no audio of its own.
        addSoundRow(sounds, "Sonido general", "@general");
        for (String gift : GiftSounds.names(preferences))
            addSoundRow(sounds, gift, GiftSounds.key(gift));
        addSpaced(
                page,
                actionButton(
                        "Para más sonidos, contacta al desarrollador",
                        R.drawable.ic_person,
                        false,
                        this::showDeveloper),
                12);
    }

    /**
     * The second line shows the stored file label, "Sin audio" when none is stored, or
     * "Desactivado" when this sound's own toggle is off, which takes priority over the label.
     */
    private void addSoundRow(LinearLayout list, String name, String key) {
        String status = preferences.getString(GiftSounds.labelKey(key), "Sin audio");
        boolean enabled = preferences.getBoolean(GiftSounds.toggleKey(key), true);
        menuAction(
                list,
                R.drawable.ic_gift,
                name + "\n" + (enabled ? status : "Desactivado"),
                () -> editSound(name, key));
    }

    /**
     * Opens a dialog for one gift sound. Every path that leaves it (pick, trim, remove or "Listo")
     * dismisses the dialog, and the dismiss listener then rebuilds the sounds list.
     */
    private void editSound(String name, String key) {
        LinearLayout editor = vertical();
        editor.setPadding(dp(18), dp(8), dp(18), dp(12));
        Switch enabled = new Switch(this);
        enabled.setText("Activar este sonido");
        enabled.setMinHeight(dp(48));
        enabled.setChecked(preferences.getBoolean(GiftSounds.toggleKey(key), true));
        editor.addView(enabled);
        Uri sound = GiftSounds.file(preferences, key);
        String soundLabel =
                preferences.getString(GiftSounds.labelKey(key), "Sin audio seleccionado");
        label(editor, soundLabel, 14);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(editor);
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setTitle(name)
                        .setView(scroll)
                        .setPositiveButton("Listo", null)
                        .create();
        addSpaced(
                editor,
                actionButton(
                        "Elegir audio",
                        R.drawable.ic_voice,
                        true,
                        () -> {
                            // The chosen key is remembered before the picker starts, so
                            // onActivityResult knows which sound the returned document belongs to.
                            // It is cleared again if no picker activity exists.
                            dialog.dismiss();
                            pendingSound = key;
                            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            picker.addCategory(Intent.CATEGORY_OPENABLE);
                            picker.setType("audio/*");
                            try {
                                startActivityForResult(picker, PICK_GIFT_AUDIO);
                            } catch (ActivityNotFoundException e) {
                                pendingSound = null;
                                Toast.makeText(
                                                this,
                                                "No hay un selector de archivos disponible",
                                                Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }),
                10);
        Button play = null;
        // Playback, trimming and removal are offered only when a file is stored for this key.
        if (sound != null) {
            play =
                    actionButton(
                            "Escuchar audio",
                            R.drawable.ic_play,
                            false,
                            () ->
                                    soundPreview.play(
                                            this,
                                            sound,
                                            preferences.getInt(GiftSounds.startKey(key), 0),
                                            preferences.getInt(GiftSounds.endKey(key), 0),
                                            () -> {},
                                            () ->
                                                    Toast.makeText(
                                                                    this,
                                                                    "No se pudo reproducir este"
                                                                            + " audio",
                                                                    Toast.LENGTH_SHORT)
                                                            .show()));
        }
        final Button playPreview = play;
        // The global switch is read once when the dialog opens, so the play button follows this
        // sound's toggle combined with the global state captured at that moment.
        boolean enabledSounds = preferences.getBoolean("gift_sounds_enabled", true);
        enabled.setOnCheckedChangeListener((view, checked) -> {
            preferences.edit().putBoolean(GiftSounds.toggleKey(key), checked).apply();
            if (playPreview != null) playPreview.setEnabled(enabledSounds && checked);
            if (!checked) soundPreview.stop();
        });
        if (play != null) {
            play.setEnabled(enabledSounds && enabled.isChecked());
            addSpaced(editor, play, 8);
            int start = preferences.getInt(GiftSounds.startKey(key), 0);
            int end = preferences.getInt(GiftSounds.endKey(key), 0);
            // A stored end of 0 means "play to the end", so the range label shows "Final" in that
            // case. With a start of 0 and an end of 0 no range is stored and no label is shown.
            if (start > 0 || end > 0) {
                label(
                        editor,
                        "Recorte · "
                                + GiftTrimDialog.time(start)
                                + " – "
                                + (end == 0 ? "Final" : GiftTrimDialog.time(end)),
                        14);
            }
            addSpaced(
                    editor,
                    actionButton(
                            "Recortar audio",
                            0,
                            false,
                            () -> {
                                // The editor is dismissed before the trim dialog opens. The first
                                // callback reopens this editor only if the activity is not
                                // finishing or being recreated. The second releases the audio if
                                // it has become unused.
                                dialog.dismiss();
                                new GiftTrimDialog(
                                                this, preferences, key, sound, soundPreview)
                                        .show(
                                                () -> {
                                                    if (!isFinishing()
                                                            && !isChangingConfigurations())
                                                        editSound(name, key);
                                                },
                                                () -> releaseUnusedAudio(sound));
                            }),
                    8);
            addSpaced(
                    editor,
                    actionButton(
                            "Quitar audio",
                            0,
                            false,
                            () -> {
                                // Removes the file, label and both trim bounds together, so a
                                // later file for this key starts untrimmed. Only then is the old
                                // audio released, because the release checks whether any file key
                                // still refers to it.
                                preferences
                                        .edit()
                                        .remove(GiftSounds.fileKey(key))
                                        .remove(GiftSounds.labelKey(key))
                                        .remove(GiftSounds.startKey(key))
                                        .remove(GiftSounds.endKey(key))
                                        .apply();
                                releaseUnusedAudio(sound);
                                dialog.dismiss();
                            }),
                    8);
        }
        // Any dismissal stops the preview. The list is rebuilt only while the sounds page is still
        // mounted and the activity is not going away, so closing a dialog after navigating
        // elsewhere does not pull the user back.
        dialog.setOnDismissListener(
                stopped -> {
                    soundPreview.stop();
                    if (screen == Screen.SOUNDS && !isFinishing() && !isChangingConfigurations())
                        showSounds();
                });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_GIFT_AUDIO) return;
        // The pending key is cleared before any check, so a cancelled or failed pick never leaves
        // a stale key for the next result.
        String key = pendingSound;
        pendingSound = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || key == null)
            return;
        Uri uri = data.getData();
        try {
            // A persistable read grant keeps the document readable after restarts. Without one the
            // sound is not stored, and the user is told that access could not be saved.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException unavailable) {
            Toast.makeText(this, "No se pudo guardar el acceso al archivo", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        Uri previous = GiftSounds.file(preferences, key);
        String name = "Audio seleccionado";
        // Uses the provider's display name when it supplies one. A missing cursor, an empty
        // result, a null column or a provider error keeps the default label "Audio seleccionado".
        try (Cursor cursor =
                getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                name = cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        var editor =
                preferences
                        .edit()
                        .putString(GiftSounds.fileKey(key), uri.toString())
                        .putString(GiftSounds.labelKey(key), name);
        // Trim bounds are dropped only when a different document is chosen. Re-picking the same
        // file keeps its existing range.
        if (!uri.equals(previous)) {
            editor.remove(GiftSounds.startKey(key)).remove(GiftSounds.endKey(key));
        }
        editor.apply();
        // The previous document is released only after the new entry is written. If the same URI
        // was picked again it is still referenced and stays granted.
        releaseUnusedAudio(previous);
        showSounds();
    }

    // Deletes an own clip file or drops the URI grant once no gift sound refers to it.
    private void releaseUnusedAudio(Uri uri) {
        if (uri == null) return;
        // Matches preference keys beginning with "gift_sound_file_", so the audio counts as in use
        // only when such a file key still holds exactly this URI string.
        boolean used = preferences.getAll().entrySet().stream()
                .anyMatch(entry -> entry.getKey().startsWith("gift_sound_file_")
                        && uri.toString().equals(entry.getValue()));
        if (used) return;
        // For file URIs, only files named "clip-…" directly inside the app's private gift-clips
        // directory are deleted. Any other file path is left alone.
        if ("file".equals(uri.getScheme())) {
            if (uri.getPath() == null) return;
            File sound = new File(uri.getPath());
            File directory = new File(getFilesDir(), "gift-clips");
            if (directory.equals(sound.getParentFile())
                    && sound.getName().startsWith("clip-")) sound.delete();
        } else {
            // For other URIs the persistable read grant is released. A SecurityException, as when
            // no grant is held, is ignored.
            try {
                getContentResolver().releasePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
        }
    }

    private LinearLayout eventSettingRow() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), 0, dp(4), 0);
        return row;
    }

    /**
     * The width in dp must match the matching addEventOption slot width so the label sits centred
     * over its checkboxes.
     */
    private void columnLabel(LinearLayout row, String text, int width) {
        TextView label = label(row, text, 12);
        label.setTextColor(MUTED);
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LinearLayout.LayoutParams(dp(width), WRAP_CONTENT));
    }

    private void showDeveloper() {
        LinearLayout page = openPanel(Screen.DEVELOPER, "Desarrollador");
        heading(page, "EQUIPO SYVABEX");
        // label returns the TextView it added, so the colour can be set in the same statement.
        label(page, "Desarrollador de SyvaBex", 15).setTextColor(MUTED);
        label(page, WEBSITE, 15);
        label(page, "WhatsApp " + PHONE, 15);
        addSpaced(
                page,
                actionButton(
                        "Abrir WhatsApp",
                        R.drawable.ic_comment,
                        true,
                        () -> openLink(WHATSAPP)),
                20);
        addSpaced(page, actionButton("Sitio web", 0, false, () -> openLink(WEBSITE)), 10);
    }

    /**
     * The secondary button says "Ahora no" when the page was opened at launch and "Volver al
     * inicio" otherwise. Either way it goes through onBackPressed, which clears supportFromLaunch
     * and returns home.
     */
    private void showDonation() {
        LinearLayout page = openPanel(Screen.SUPPORT, "Apoyar por Yape");
        heading(page, "Apoya el desarrollo de SyvaBex");
        label(
                page,
                "Si SyvaBex te sirve, puedes apoyar su desarrollo con una donación voluntaria.",
                15);
        heading(page, "EQUIPO SYVABEX");
        label(page, PHONE, 17);
        addSpaced(
                page,
                actionButton(
                        "Copiar número",
                        R.drawable.ic_support,
                        true,
                        () -> {
                            // Copies the contact number as plain text, then confirms with a toast.
                            getSystemService(ClipboardManager.class)
                                    .setPrimaryClip(
                                            ClipData.newPlainText("Número Yape", PHONE));
                            Toast.makeText(
                                            this,
                                            "Número de Yape copiado",
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }),
                20);
        addSpaced(
                page,
                actionButton(
                        supportFromLaunch ? "Ahora no" : "Volver al inicio",
                        0,
                        false,
                        this::onBackPressed),
                10);
    }

    /**
     * Opens the address with whatever app handles ACTION_VIEW, showing a toast instead of crashing
     * when none is installed.
     */
    private void openLink(String address) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No se pudo abrir el enlace", Toast.LENGTH_SHORT).show();
        }
    }

    private LinearLayout vertical() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private ScrollView newScroll() {
        ScrollView view = new ScrollView(this);
        view.setFillViewport(true);
        view.setVerticalScrollBarEnabled(false);
        return view;
    }

    /**
     * The content column is focusable in touch mode, so mount can move focus onto it and away from
     * any text field on the previous page.
     */
    private LinearLayout pageContent(ScrollView scroll) {
        LinearLayout content = vertical();
        content.setPadding(dp(20), dp(16), dp(20), dp(24));
        content.setFocusableInTouchMode(true);
        scroll.addView(content);
        return content;
    }

    /**
     * Builds a standard panel with a back button and a heading, mounts it right away, and returns
     * the empty content column for the caller to fill. Because mounting happens first, the
     * caller's views appear on a page that is already visible.
     */
    private LinearLayout openPanel(Screen panel, String title) {
        ScrollView scroll = newScroll();
        LinearLayout content = pageContent(scroll);
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(headerRow);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(TEXT);
        back.setContentDescription("Volver");
        back.setBackground(ripple(Color.TRANSPARENT, Color.TRANSPARENT, 12));
        back.setOnClickListener(view -> onBackPressed());
        headerRow.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView heading = label(headerRow, title, 21);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(dp(6), 0, 0, 0);
        heading.setAccessibilityHeading(true);
        mount(panel, scroll);
        return content;
    }

    /**
     * Remounts the cached home page and refreshes it immediately, since service updates may have
     * arrived while another page was shown.
     */
    private void showHome() {
        mount(Screen.HOME, home);
        render();
    }

    /**
     * Every page switch passes through here. It shuts down any voice picker engine, closes the
     * menu, sets screen before the waveform check, and replaces the host's only page.
     */
    private void mount(Screen panel, ScrollView content) {
        if (picker != null) {
            picker.close();
            picker = null;
        }
        closeMenu();
        screen = panel;
        pageHost.removeAllViews();
        pageHost.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Moves focus to the new page's content column, which pageContent made focusable.
        content.getChildAt(0).requestFocus();
        updateWaveform();
    }

    private LinearLayout card() {
        LinearLayout card = vertical();
        card.setBackground(surface(Color.WHITE, LINE, 13));
        return card;
    }

    private void divider(LinearLayout parent) {
        View divider = new View(this);
        divider.setBackgroundColor(LINE);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        layout.setMarginStart(dp(12));
        layout.setMarginEnd(dp(12));
        parent.addView(divider, layout);
    }

    /**
     * Rounded rectangle with corners given in dp. Passing Color.TRANSPARENT as the stroke means no
     * border at all, rather than an invisible one.
     */
    private GradientDrawable surface(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The mask is an opaque rounded shape with the same radius, so the press ripple is clipped to
     * the button's corners.
     */
    private RippleDrawable ripple(int color, int stroke, int radius) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x25b91e36),
                surface(color, stroke, radius),
                surface(Color.WHITE, Color.TRANSPARENT, radius));
    }

    /**
     * Adds the child at full width and wrapped height, with a top margin given in dp.
     */
    private void addSpaced(LinearLayout layout, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topDp);
        layout.addView(child, params);
    }

    private void heading(LinearLayout parent, String text) {
        TextView heading = label(parent, text, 18);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(0, dp(20), 0, dp(2));
    }

    private ImageView icon(int resource, int color) {
        ImageView view = new ImageView(this);
        view.setImageResource(resource);
        view.setColorFilter(color);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Builds one metric tile. firstMetric drops the start margin so the first tile of each pair is
     * flush with the page edge, and each tile takes half the row through its equal weight.
     */
    private void addMetric(LinearLayout parent, int index, boolean firstMetric) {
        LinearLayout metric = new LinearLayout(this);
        metric.setGravity(Gravity.CENTER_VERTICAL);
        metric.setPadding(dp(12), dp(12), dp(12), dp(12));
        metric.setBackground(surface(Color.WHITE, LINE, 14));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (!firstMetric) layout.setMarginStart(dp(8));
        parent.addView(metric, layout);
        metric.addView(icon(EVENT_ICONS[index], TEXT), new LinearLayout.LayoutParams(dp(25), dp(25)));
        LinearLayout text = vertical();
        text.setPadding(dp(8), 0, 0, 0);
        metric.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        metricValues[index] = label(text, "0", 19);
        metricValues[index].setTypeface(Typeface.DEFAULT_BOLD);
        label(text, LiveService.LABELS[index], 12).setTextColor(MUTED);
    }

    /**
     * The divider sits inside the row, so hiding a row in render also hides its separator. Index 0
     * has none, so the list has no line at the top.
     */
    private void addEventRow(LinearLayout parent, int index) {
        LinearLayout row = vertical();
        eventRows[index] = row;
        parent.addView(row);
        if (index > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(LINE);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
            layout.setMarginStart(dp(14));
            layout.setMarginEnd(dp(14));
            row.addView(divider, layout);
        }
        LinearLayout content = new LinearLayout(this);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(14), dp(10), dp(14), dp(10));
        row.addView(content);
        eventIcons[index] = icon(R.drawable.ic_activity, TEXT);
        content.addView(eventIcons[index], new LinearLayout.LayoutParams(dp(20), dp(20)));
        eventLabels[index] = label(content, "", 14);
        eventLabels[index].setPadding(dp(10), 0, 0, 0);
        // Event text is selectable so users can copy a message from the feed.
        eventLabels[index].setTextIsSelectable(true);
    }

    /**
     * Converts dp to pixels and rounds. At a density of 2.75, dp(48) = round(132.0) = 132 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Wraps each checkbox in a fixed-width, 48dp-high slot that forwards taps to the box, giving a
     * full-size touch target. The slot is hidden from accessibility, so only the described
     * checkbox is announced.
     */
    private void addEventOption(
            LinearLayout row,
            String description,
            String preference,
            boolean defaultValue,
            int widthDp) {
        FrameLayout optionSlot = new FrameLayout(this);
        CheckBox box = new CheckBox(this);
        box.setContentDescription(description);
        box.setButtonTintList(
                new ColorStateList(
                        new int[][] {
                            new int[] {android.R.attr.state_checked}, new int[] {}
                        },
                        new int[] {accent, MUTED}));
        box.setPadding(0, 0, 0, 0);
        box.setMinWidth(0);
        box.setMinimumWidth(0);
        box.setChecked(preferences.getBoolean(preference, defaultValue));
        box.setOnCheckedChangeListener(
                (button, checked) ->
                        preferences.edit().putBoolean(preference, checked).apply());
        FrameLayout.LayoutParams position =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        position.gravity = Gravity.CENTER_HORIZONTAL;
        optionSlot.addView(box, position);
        optionSlot.setOnClickListener(view -> box.performClick());
        optionSlot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(
                optionSlot, new LinearLayout.LayoutParams(dp(widthDp), dp(48)));
    }

    /**
     * SeekBar progress always starts at 0, so the range is shifted by min. For the rate slider,
     * max becomes 150; progress 0 means -50 and progress 75 means 25.
     */
    private void addSlider(
            LinearLayout view, String name, String key, int min, int max, int fallback, String unit) {
        int current = preferences.getInt(key, fallback);
        TextView value = label(view, name + " · " + current + unit, 16);
        SeekBar seek = new SeekBar(this);
        seek.setMax(max - min);
        // The initial progress is set before the listener is attached, so opening the page writes
        // nothing to preferences.
        seek.setProgress(current - min);
        seek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar bar) {}

                    public void onStopTrackingTouch(SeekBar bar) {}

                    public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                        int amount = min + progress;
                        value.setText(name + " · " + amount + unit);
                        // Saved on every progress change, so the stored value follows the thumb
                        // while it is dragged.
                        preferences.edit().putInt(key, amount).apply();
                    }
                });
        view.addView(seek);
    }

    private TextView label(LinearLayout parent, String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(TEXT);
        parent.addView(view);
        return view;
    }

    /**
     * Stops the service when it is active; otherwise validates the account and starts it. The
     * button's text and colours change later, through render, when the service reports its new
     * state.
     */
    private void toggleSession() {
        Intent service = new Intent(this, LiveService.class);
        if (LiveService.active) stopService(service);
        else {
            String account =
                    username.getText().toString().trim().replaceFirst("^@", "");
            if (!account.matches("[A-Za-z0-9_.]{1,24}")) {
                username.setError("Escribe un usuario de TikTok válido");
                return;
            }
            preferences.edit().putString("username", "@" + account).apply();
            startForegroundService(
                    service.putExtra("username", "@" + account));
            // On API 33 and later the notification permission is requested at most once per
            // install, because notificationPrompted is recorded before the request. The service
            // has already been started by then.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                    && !preferences.getBoolean("notificationPrompted", false)) {
                preferences.edit().putBoolean("notificationPrompted", true).apply();
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    /**
     * Pulls all displayed live data from LiveService's static fields. It runs on start, on
     * returning home, and whenever the service triggers the observer.
     */
    private void render() {
        boolean active = LiveService.active;
        // The button is restyled only when its label must change, so repeated renders do not
        // rebuild its drawables.
        if (!connect.getText().toString().equals(active ? "Desconectar" : "Conectar")) {
            connect.setText(active ? "Desconectar" : "Conectar");
            styleAction(connect, !active);
            accountField.setBackground(
                    surface(active ? 0xffe9eaf0 : Color.WHITE, LINE, 12));
        }
        username.setEnabled(!LiveService.active);
        state.setText(LiveService.status);
        boolean connected = isLiveConnected();
        // Green for a live connection, amber while the service is active but not yet live, muted
        // when it is stopped.
        int statusColor = connected ? LIVE : active ? 0xffad6200 : MUTED;
        state.setTextColor(statusColor);
        statusDot.setBackground(surface(statusColor, Color.TRANSPARENT, 8));

        prominentVoiceWarning.setText(LiveService.voiceWarning);
        prominentVoiceWarning.setVisibility(
                LiveService.voiceWarning.isEmpty() ? View.GONE : View.VISIBLE);
        updateWaveform();

        for (int index = 0; index < metricValues.length; index++)
            metricValues[index].setText(String.valueOf(LiveService.COUNTS[index]));
        emptyFeed.setVisibility(LiveService.EVENTS.isEmpty() ? View.VISIBLE : View.GONE);
        int rows = 0;
        for (LiveService.RecentEvent entry : LiveService.EVENTS) {
            eventRows[rows].setVisibility(View.VISIBLE);
            eventIcons[rows].setImageResource(EVENT_ICONS[entry.type]);
            // Labels are reset only when the text changed, so an unchanged row keeps any text
            // selection the user has made.
            if (!eventLabels[rows].getText().toString().equals(entry.message))
                eventLabels[rows].setText(entry.message);
            rows++;
        }
        while (rows < eventRows.length) eventRows[rows++].setVisibility(View.GONE);
    }

    /**
     * Live means the service is active and its status text starts with "En directo". Any other
     * status counts as connecting or idle.
     */
    private boolean isLiveConnected() {
        return LiveService.active && LiveService.status.startsWith("En directo");
    }

    /**
     * Shows the waveform whenever the session is live, but animates it only while the activity is
     * resumed, home is mounted and the menu is closed.
     */
    private void updateWaveform() {
        boolean connected = isLiveConnected();
        boolean running =
                connected && resumed && screen == Screen.HOME && drawer == null;
        waveform.setVisibility(connected ? View.VISIBLE : View.GONE);
        waveform.setRunning(running);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service reaches this activity only through the observer registered between onStart
        // and onStop. render runs at once to catch up on changes made while it was stopped.
        LiveService.observer = observer;
        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("donationShown", donationShown);
        out.putBoolean("supportFromLaunch", supportFromLaunch);
        // screen is always set by the time state is saved, because onCreate mounts home before
        // returning.
        out.putString("screen", screen.name());
        out.putBoolean("drawerOpen", drawer != null);
        out.putString("pendingSound", pendingSound);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onBackPressed() {
        // With the menu open, back only closes it and returns focus to the menu button.
        if (drawer != null) {
            closeMenu();
            menuButton.requestFocus();
            return;
        }
        switch (screen) {
            case HOME -> confirmClose();
            // The voice list returns to the settings page it came from. Every other panel goes
            // home, and home asks before closing the app.
            case VOICES -> showSettings();
            case SUPPORT -> {
                supportFromLaunch = false;
                showHome();
            }
            default -> showHome();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so later getIntent calls see it. The monitor
        // action jumps straight to the home page.
        setIntent(intent);
        if (LiveService.OPEN_MONITOR.equals(intent.getAction())) showHome();
    }

    @Override
    protected void onDestroy() {
        // Shuts down the speech engine if the activity is destroyed while the settings page is
        // still mounted.
        if (picker != null) picker.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateWaveform();
    }

    @Override
    protected void onPause() {
        // Stops any gift-sound preview as soon as the activity leaves the foreground.
        soundPreview.stop();
        resumed = false;
        updateWaveform();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Clears the observer only if it is still this activity's own, so a newer instance that
        // already registered keeps receiving updates.
        if (LiveService.observer == observer) LiveService.observer = null;
        super.onStop();
    }

    /**
     * Owns the voice-selection button, the sample button and a TextToSpeech engine that lives only
     * while the settings page is mounted. The engine starts asynchronously, so the sample stays
     * disabled and the voice list stays empty until initialisation succeeds for Spanish.
     */
    private final class VoicePicker {
        private final Button select, preview;
        private TextToSpeech engine;
        private Voice defaultVoice;
        /**
         * Starts empty and is replaced only by a successful engine callback. Choosing before that
         * shows the built-in profiles alone.
         */
        private List<Voice> voices = Collections.emptyList();

        VoicePicker(LinearLayout page) {
            select = actionButton(VoiceOptions.title(preferences), 0, false, this::choose);
            select.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            select.setTextColor(TEXT);
            select.setBackground(ripple(Color.WHITE, LINE, 12));
            select.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_expand, 0);
            select.setCompoundDrawableTintList(ColorStateList.valueOf(TEXT));
            addSpaced(page, select, 12);

            preview =
                    actionButton(
                            "Escuchar muestra",
                            R.drawable.ic_play,
                            false,
                            () -> {
                                // Applies the saved choice to the engine right before speaking, so
                                // the sample uses the current selection. QUEUE_FLUSH cuts off any
                                // sample still playing.
                                VoiceOptions.apply(engine, defaultVoice, voices, preferences);
                                engine.speak(
                                        "Hola, esta es una muestra de voz de SyvaBex.",
                                        TextToSpeech.QUEUE_FLUSH,
                                        null,
                                        "voice-preview");
                            });
            // Dimmed and disabled until the engine reports success, because engine is not ready to
            // speak before then.
            preview.setEnabled(false);
            preview.setAlpha(0.55f);
            addSpaced(page, preview, 10);
            engine =
                    new TextToSpeech(
                            MainActivity.this,
                            status ->
                                    select.post(
                                            () -> {
                                                if (engine == null
                                                        || status != TextToSpeech.SUCCESS) return;
                                                if (engine.setLanguage(new Locale("es"))
                                                        < TextToSpeech.LANG_AVAILABLE) {
                                                    return;
                                                }
                                                defaultVoice = engine.getVoice();
                                                voices = VoiceOptions.available(engine);
                                                preview.setEnabled(true);
                                                preview.setAlpha(1f);
                                            }));
        }

        /**
         * Lists the built-in profiles first, then the engine's voices. Opening the page through
         * openPanel mounts it, which closes this picker's engine, so the list relies on the voices
         * captured into available beforehand.
         */
        private void choose() {
            List<Voice> available = voices;
            int profiles = VoiceOptions.PROFILES.length;
            String saved = preferences.getString("voice_name", "");

            LinearLayout page = openPanel(Screen.VOICES, "Voces en español");
            LinearLayout voiceList = card();
            addSpaced(page, voiceList, 12);
            // Built-in profiles come first, followed by the engine's voices.
            for (int menuIndex = 0; menuIndex < available.size() + profiles; menuIndex++) {
                // With two profiles, menu indices 0 and 1 are profiles, and index 2 maps to
                // available.get(0).
                int profile = menuIndex;
                Voice voice = menuIndex < profiles
                        ? null
                        : available.get(menuIndex - profiles);
                String name =
                        voice == null
                                ? VoiceOptions.PROFILES[menuIndex]
                                : VoiceOptions.label(voice, menuIndex - profiles);
                // A profile counts as chosen only when no named voice is saved and the stored
                // profile number equals its index. An engine voice is chosen when its name matches
                // the saved name.
                boolean chosen =
                        voice == null
                                ? saved.isEmpty()
                                        && preferences.getInt("voice", 0) == menuIndex
                                : saved.equals(voice.getName());
                menuAction(
                        voiceList,
                        chosen ? R.drawable.ic_check : R.drawable.ic_voice,
                        name,
                        () -> {
                            var editor = preferences.edit();
                            // Picking a profile removes any saved named voice so the profile takes
                            // effect. Picking an engine voice stores its name and label and leaves
                            // the profile number untouched.
                            if (voice == null) {
                                editor.putInt("voice", profile)
                                        .remove("voice_name")
                                        .remove("voice_label");
                            } else {
                                editor.putString("voice_name", voice.getName())
                                        .putString("voice_label", name);
                            }
                            editor.apply();
                            // Returns to a freshly built settings page, whose select button shows
                            // the new VoiceOptions.title.
                            showSettings();
                        });
            }
        }

        /**
         * Stops any sample, shuts the engine down, and nulls the reference so a late init callback
         * and repeated calls return without doing anything.
         */
        private void close() {
            if (engine == null) return;
            engine.stop();
            engine.shutdown();
            engine = null;
        }
    }
}
