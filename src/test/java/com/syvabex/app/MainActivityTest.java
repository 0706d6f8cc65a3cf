/*
 * Robolectric tests for the main activity: the first-launch page, account validation, menu
 * navigation, voice settings, outside links, copying the number, closing, and recreation. Each
 * test drives the views through the Views helpers and checks saved preferences, started or stopped
 * intents and service calls, toasts, and the visible texts.
 */
package com.syvabex.app;

import static com.syvabex.app.Views.click;
import static com.syvabex.app.Views.dialog;
import static com.syvabex.app.Views.find;
import static com.syvabex.app.Views.home;
import static com.syvabex.app.Views.launched;
import static com.syvabex.app.Views.open;
import static com.syvabex.app.Views.screen;
import static com.syvabex.app.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("live", Context.MODE_PRIVATE);

    /**
     * A normal launch shows the donation page first, while home() opens straight on the monitor.
     */
    @Test public void launchShowsTheDonationPageFirstUnlessOpenMonitor() {
        View screen = screen(launched());
        assertTrue(texts(screen).contains("Apoya el desarrollo de SyvaBex"));
        click(screen, "Ahora no");
        assertTrue(texts(screen).contains("Conecta a tu directo"));
        View monitor = screen(home());
        assertTrue(texts(monitor).contains("Conecta a tu directo"));
        assertFalse(texts(monitor).contains("Apoya el desarrollo de SyvaBex"));
    }

    @Test public void connectChecksTheAccountThenStartsLiveService() {
        // An invalid name must show an error and start no service. A valid one is trimmed, stored
        // and passed to the service.
        ActivityController<MainActivity> app = home();
        EditText username = find(screen(app), "@usuario");
        username.setText("no válido!");
        click(screen(app), "Conectar");
        assertEquals("Escribe un usuario de TikTok válido", String.valueOf(username.getError()));
        assertNull(shadowOf(app.get()).getNextStartedService());
        username.setText(" @ana_1 ");
        click(screen(app), "Conectar");
        assertEquals("@ana_1", prefs.getString("username", ""));
        Intent started = shadowOf(app.get()).getNextStartedService();
        assertEquals(LiveService.class.getName(), started.getComponent().getClassName());
        assertEquals("@ana_1", started.getStringExtra("username"));
    }

    @Test public void menuEntriesOpenTheirPagesAndBackReturns() {
        ActivityController<MainActivity> app = home();
        View screen = screen(app);
        // Each pair is a menu entry and a text its page shows.
        String[][] pages = {{"Configuración", "Configuración de voz"}, {"Sonidos de regalos", "Activar todos los sonidos"},
                {"Desarrollador", "EQUIPO SYVABEX"}, {"Apoyar por Yape", "Copiar número"}};
        for (String[] page : pages) {
            click(screen, "Abrir menú");
            assertTrue(texts(screen).contains("Menú"));
            click(screen, page[0]);
            assertTrue(texts(screen).contains(page[1]));
            assertFalse(texts(screen).contains("Menú"));
            // Back from a page returns to the monitor; the final steps check that back with the
            // menu open only closes the menu.
            app.get().onBackPressed();
            assertTrue(texts(screen).contains("Conecta a tu directo"));
        }
        click(screen, "Abrir menú");
        app.get().onBackPressed();
        assertFalse(texts(screen).contains("Menú"));
        assertTrue(texts(screen).contains("Conecta a tu directo"));
    }

    @Test public void voiceSettingsAreSavedAsTheyChange() {
        ActivityController<MainActivity> app = open("Configuración");
        View screen = screen(app);
        click(screen, "Predeterminada");
        click(screen, "Grave");
        // The option shown as Grave is stored as 3.
        assertEquals(3, prefs.getInt("voice", 0));
        assertTrue(texts(screen).contains("Grave"));
        for (View view : Views.visible(screen, new ArrayList<>()))
            if (view instanceof SeekBar) {
                ((SeekBar) view).setProgress(100);
                break;
            }
        assertEquals(50, prefs.getInt("rate", 25));
        assertTrue(texts(screen).contains("Velocidad de voz · 50%"));
        // Each switch flips its stored default: like goes on, name_comment goes off, emoji goes
        // on.
        click(screen, "Leer Me gusta");
        assertTrue(prefs.getBoolean("like", false));
        click(screen, "Decir nombre: Comentarios");
        assertFalse(prefs.getBoolean("name_comment", true));
        click(screen, "Leer emojis");
        assertTrue(prefs.getBoolean("emoji", false));
    }

    @Test public void developerLinksOpenOrShowAToast() {
        ActivityController<MainActivity> app = open("Desarrollador");
        View screen = screen(app);
        click(screen, "Abrir WhatsApp");
        Intent chat = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(Uri.parse("https://wa.me/15550100000"), chat.getData());
        // From here on, intents that nothing can handle throw, so the second link shows the error
        // toast.
        shadowOf(app.get().getApplication()).checkActivities(true);
        click(screen, "Sitio web");
        assertEquals("No se pudo abrir el enlace", ShadowToast.getTextOfLatestToast());
    }

    @Test public void copyNumberPutsItOnTheClipboard() {
        click(screen(launched()), "Copiar número");
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("+15550100000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Número de Yape copiado", ShadowToast.getTextOfLatestToast());
    }

    @Test public void closeAsksThenStopsTheServiceAndFinishes() {
        ActivityController<MainActivity> app = open("Cerrar SyvaBex");
        View screen = screen(app);
        assertEquals("¿Cerrar SyvaBex?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(app.get().isFinishing());
        // Nothing finishes until the confirmation is accepted; then the service is stopped and the
        // activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LiveService.class.getName(),
                shadowOf(app.get()).getNextStoppedService().getComponent().getClassName());
        assertTrue(app.get().isFinishing());
    }

    @Test public void recreationKeepsThePageTheMenuAndAPendingPick() {
        ActivityController<MainActivity> app = open("Sonidos de regalos");
        click(screen(app), "Rose\nSin audio");
        click(dialog(), "Elegir audio");
        click(screen(app), "Abrir menú");
        // Recreating with the page, the open menu and a pick in progress must keep all three.
        app.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = texts(screen(app));
        assertTrue(texts.contains("Activar todos los sonidos"));
        assertTrue(texts.contains("Menú"));
        Uri picked = Uri.parse("content://sounds/rose");
        // A result that arrives after recreation must still be stored for the gift whose pick was
        // pending.
        shadowOf(app.get()).callOnActivityResult(42, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, GiftSounds.file(prefs, "rose"));
    }
}
