package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Steps the driver's tests share: the driver signed in through the app's own screens, what the
 * device shows and stores, and a passenger played on the dispatch stand-in as the passenger app
 * does it.
 */
final class DriverSteps {
    private DriverSteps() {
    }

    /** Opens the app, chooses "Modo taxista" and signs in with the unit; waits for the map. */
    static HomePrincipalTaxista signIn(final AppHost device, int unidad, String clave) {
        Inicio inicio = device.launch(Inicio.class);
        inicio.findViewById(R.id.btnModoTaxista).performClick();
        device.pump();
        LoginActivityTaxista login = device.top();
        ((EditText) login.findViewById(R.id.email)).setText(String.valueOf(unidad));
        ((EditText) login.findViewById(R.id.password)).setText(clave);
        login.findViewById(R.id.email_sign_in_button).performClick();
        device.waitFor("the driver's map", () -> device.top() instanceof HomePrincipalTaxista && HomePrincipalTaxista.getMap() != null);
        return device.top();
    }

    /** Taps a button of the dialog on top. */
    static void tap(AppHost device, int button) {
        Dialog dialog = AppHost.latestDialog();
        if (dialog == null) throw new AssertionError("no dialog showing");
        dialog.findViewById(button).performClick();
        device.pump();
    }

    /** The offer of that passenger's request shows; the driver accepts it and confirms the answer. */
    static int accept(final AppHost device, Passenger passenger, double lat, double lng, final String sector) throws Exception {
        int id = passenger.request(lat, lng, sector, 1);
        device.waitFor("the offer", () -> AppHost.latestDialog() != null && device.screenText().contains(sector));
        tap(device, R.id.btnAceptar);
        device.waitFor("the dispatch's answer", () -> device.screenText().contains("Servicio asignado."));
        tap(device, R.id.btnAceptar);
        return id;
    }

    /** One row of the app's SQLite database, as text ("" when there is none). */
    static String row(AppHost device, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(device.app.getDatabasePath("db_ejemplo_t").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) return "";
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
            return out.toString();
        } finally {
            db.close();
        }
    }

    /** Titles and texts of the notifications showing. */
    static List<String> notifications(AppHost device) {
        List<String> out = new ArrayList<>();
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
            out.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return out;
    }

    /** Wakes the app's threads of that class from their sleep now, as if their interval had passed. */
    static void elapse(String runnable) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(runnable)) {
                    thread.interrupt();
                    break;
                }
            }
        }
    }

    /** The taxis the stand-in reports as available (taxistas_cerca.php, fed by the units' edoTS). */
    static String availableTaxis() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(StandIn.APP + "taxistas_cerca.php").openConnection();
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Whether the stand-in's log (one line per request or event) has a line with that text. */
    static boolean standInLogged(String text) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/run/server.log")), "UTF-8").contains(text);
    }

    /** A passenger on the dispatch stand-in, played as the passenger app does it. */
    static final class Passenger {
        final StandIn.Device socket;
        final String id;
        final String imei;

        Passenger(String imei) throws Exception {
            String email = StandIn.passenger("clave");
            this.imei = imei;
            id = StandIn.post("lg_system.php", "usuario=" + email + "&clave=clave&tipo=1&imei=" + imei + "&modo=1").getString("id");
            socket = new StandIn.Device("solicitudN", "idSerRecxxz", "ntfnrc", "fnsercx", "rlunt", "wpopzx");
            socket.say("usrTipo", new JSONObject().put("idr", id).put("tpo", "1").put("imei", imei).put("lat", "0").put("lng", "0"));
        }

        /** Asks for a taxi at that point; returns the request id once it has been offered to the drivers. */
        int request(double lat, double lng, String sector, int tipoVeh) throws Exception {
            socket.say("solicitudN", new JSONObject().put("accion", "solicitud").put("usuario_id", id)
                    .put("direccion", "Calle 2 esq. Avenida 1. Casa azul").put("sector", sector).put("ref", "Frente al parque")
                    .put("lat", String.valueOf(lat)).put("lng", String.valueOf(lng)).put("latDestino", "18.4600")
                    .put("lngDestino", "-69.9800").put("imei", imei).put("tipoVeh", String.valueOf(tipoVeh)).put("cant_mini", "1"));
            JSONObject answer;
            do answer = socket.next("solicitudN"); while (!answer.getString("accion").equals("solicitud"));
            socket.say("solicitudN", answer.put("accion", "clteTaxista"));
            return answer.getInt("id_solicitud");
        }

        /** The next message of that event; its "field" must hold that value. */
        JSONObject hears(String event, String field, Object value) throws Exception {
            JSONObject message = socket.next(event);
            assertEquals(message.toString(), String.valueOf(value), message.getString(field));
            return message;
        }

        void say(String event, JSONObject payload) {
            socket.say(event, payload);
        }
    }
}
