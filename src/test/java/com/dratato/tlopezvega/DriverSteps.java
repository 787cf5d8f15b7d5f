package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import control.EncriptCode;
import modelo.DataBase;

import org.json.JSONObject;

/**
 * Steps the driver's tests share: the driver signed in through the app's own screens, what the
 * device shows and stores, and a passenger played on the dispatch stand-in as the passenger app
 * does it.
 */
final class DriverSteps {
    private DriverSteps() {
    }

    /** Inicio -> "Modo taxista" -> unit and password -> "Ingresar"; waits for the driver's home and its map. */
    static HomePrincipalTaxista signIn(final AppHost device, int unidad, String clave) {
        device.launch(Inicio.class);
        device.tap("Modo taxista");
        LoginActivityTaxista login = device.top();
        ((EditText) login.findViewById(R.id.email)).setText(String.valueOf(unidad));
        ((EditText) login.findViewById(R.id.password)).setText(clave);
        device.tap("Ingresar");
        device.waitFor("the driver's map", () -> device.top() instanceof HomePrincipalTaxista && HomePrincipalTaxista.getMap() != null);
        return device.top();
    }

    /** The session a sign-in of that driver left in SQLite some time ago, paid until that day. */
    static void storedSession(AppHost device, int unidad, String clave, String pgoHasta) throws Exception {
        JSONObject data = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=" + clave + "&tipo=2&imei=old&modo=1")
                .getJSONObject("data").put("pgo_hasta", pgoHasta);
        DataBase db = new DataBase(device.app).abrir();
        db.crearTaxista(String.valueOf(unidad), EncriptCode.MD5(clave), data.toString());
        db.cerrar();
    }

    /** Fills the sign-up form of RegistroActivityTaxista with a driver of that unit, e-mail and password. */
    static void fill(RegistroActivityTaxista form, String unidad, String email, String clave) {
        int[] ids = {R.id.txtNombre, R.id.txtApellido, R.id.txtUnidad, R.id.txtEmail, R.id.txtTelefono, R.id.txtClave,
                R.id.txtVehiculo, R.id.txtModelo, R.id.txtColor, R.id.txtAnio, R.id.txtMatricula};
        String[] values = {"Pedro", "Diaz", unidad, email, "8095550000", clave, "Jeepeta", "RAV4", "Rojo", "2018", "G778899"};
        for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(values[i]);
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

    /** Google Maps on the device, able to take the app's navigation intent to that "lat,lng"; returns that intent. */
    static Intent mapsNavigatesTo(AppHost device, String point) {
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + point + "&mode=d"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "com.google.android.maps.MapsActivity";
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(navigation, maps);
        return navigation;
    }

    /** The taxis the stand-in reports as available (taxistas_cerca.php, fed by the units' edoTS). */
    static String availableTaxis() throws Exception {
        return StandIn.get(StandIn.APP + "taxistas_cerca.php");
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
