/*
 * Follows a passenger's trip on a Robolectric device against a taxi whose device talks over the
 * dispatch socket. The first test walks through the arrival, chat, call, aboard and started
 * statuses, a reported position and the end of the trip. It then checks the fare dialog, the trip
 * map and the rating, and that the map, the active request and the chat are cleared. The second
 * test reaches the aboard status, then reopens the app from Inicio and expects no route line.
 */
package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P5: following the trip with its driver, from the driver card to the rating. */
@RunWith(RobolectricTestRunner.class)
public class ViajeTest {

    @Test
    public void statusesChatCallEndFareAndRating() throws Exception {
        Taxi taxi = new Taxi(LAT + 0.003, LNG, "solicitudN", "wpopzx", "fnsercx");
        AppHost device = new AppHost("device-viaje");
        HomePrincipalCliente home = signIn(device);
        JSONObject offer = viaje(device, home, taxi, LAT + 0.002, LNG);
        int id = offer.getInt("id_solicitud");
        TextView estado = home.findViewById(R.id.lblEstado);

        taxi.status(offer, 1, "El taxista ya llegó.");
        device.waitFor("the arrival", () -> dialog("El taxista ya llegó.") != null);
        assertEquals("El taxista ya llego", estado.getText().toString());
        ok("El taxista ya llegó.");

        tap(home.findViewById(R.id.btnContactar));
        tap(inDialog(R.id.btnChat));
        ((EditText) inDialog(R.id.txtEnviar)).setText("Ya salgo");
        tap(inDialog(R.id.imgBntEnviarChat));
        JSONObject sent = taxi.device.next("wpopzx");
        // Joining the id and the text in one string lets a single assert check that the message
        // went to this request.
        assertEquals(id + " Ya salgo", sent.getInt("idServ") + " " + sent.getString("msj"));
        taxi.device.say("wpopzx", new JSONObject().put("idServ", id).put("msj", "Estoy en la puerta").put("hora", "10:05 AM").put("tipo", 2));
        device.waitFor("the driver's message", () -> AppHost.texts(inDialog(R.id.lyoutMainMsgs)).contains("Estoy en la puerta"));
        tap(inDialog(R.id.imgCerrar));
        tap(home.findViewById(R.id.btnContactar));
        tap(inDialog(R.id.btnChat)); // reopened: both shown again
        String chat = AppHost.texts(inDialog(R.id.lyoutMainMsgs));
        // Reopening rebuilds the list: the passenger's message comes first, and the driver's ends
        // with the time it was sent with, 10:05 AM.
        assertTrue(chat, chat.startsWith("Ya salgo\n") && chat.endsWith("Estoy en la puerta\n10:05 AM\n"));
        // Both messages are stored in chat_ope, the passenger's with tipo 1 and the driver's with
        // the tipo 2 it was sent with; the subquery orders them by id before group_concat joins
        // them.
        assertEquals("1 Ya salgo, 2 Estoy en la puerta", device.row("select group_concat(tipo || ' ' || msj, ', ') from (select * from chat_ope order by id)"));
        tap(inDialog(R.id.imgCerrar));

        tap(home.findViewById(R.id.btnContactar));
        tap(inDialog(R.id.btnLlamar));
        ok("Desea llamar al taxista?");
        // Confirming the call starts an ACTION_CALL activity for tel:8095556789, which Robolectric
        // records instead of launching.
        Intent call = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:8095556789", call.getAction() + " " + call.getDataString());

        taxi.status(offer, 2, "Pasajero abordo.");
        device.waitFor("aboard", () -> estado.getText().toString().equals("Abordo") && dialog("Pasajero abordo.") != null);
        // While the passenger is aboard the cancel button is hidden; it is visible again once the
        // trip ends.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnCancelarServicio).getVisibility());
        taxi.status(offer, 3, "Viaje iniciado.");
        device.waitFor("the trip", () -> estado.getText().toString().equals("Viaje iniciado") && dialog("Viaje iniciado.") != null);
        // This position report becomes the middle point of the trip line checked below, which runs
        // from the start, through (LAT + 0.01, LNG), to the end at (LAT + 0.01, LNG + 0.01).
        taxi.device.say("ubspds", new JSONObject().put("servicio_id", id).put("modo", "taxista").put("lat", LAT + 0.01).put("lng", LNG));
        taxi.ends(offer, LAT + 0.01, LNG + 0.01);
        JSONObject fin = taxi.device.next("fnsercx");
        device.waitFor("the fare", () -> inDialog(R.id.txtTarifaMonto) != null);
        // The fare dialog must show the fecha, km and tarifa of the fnsercx message exactly as
        // they were sent.
        assertEquals(fin.getString("fecha") + "\n" + fin.getString("km") + "\n" + fin.getString("tarifa"),
                ((TextView) inDialog(R.id.txtTarifaFecha)).getText() + "\n" + ((TextView) inDialog(R.id.txtKm)).getText() + "\n"
                        + ((TextView) inDialog(R.id.txtTarifaMonto)).getText());
        // The trip map is inside the fragment tagged "1"; MapProbe.map idles the main looper so
        // that getMapAsync has handed the map over.
        GoogleMap recorrido = MapProbe.map((SupportMapFragment) home.getSupportFragmentManager().findFragmentByTag("1")
                .getChildFragmentManager().findFragmentById(R.id.mapRecorridoCliente));
        List<LatLng> line = MapProbe.lines(recorrido).get(0); // trip start, a reported position, the end
        assertTrue(line.size() == 3 && at(line.get(2), LAT + 0.01, LNG + 0.01));
        assertEquals(2, MapProbe.markers(recorrido).size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCancelarServicio).getVisibility()); // back for the next trip

        tap(inDialog(R.id.star4));
        tap(inDialog(R.id.txtTarifaMonto).getRootView().findViewById(R.id.btnAceptar));
        assertNull(inDialog(R.id.txtTarifaMonto));
        GoogleMap map = HomePrincipalCliente.getMap();
        assertEquals(0, MapProbe.markers(map).size() + MapProbe.lines(map).size());
        assertNull(device.row("select serv_id from tb_solicitudes where estado = 1"));
        assertEquals("0", device.row("select count(*) from chat_ope"));
        String usuario = device.row("select id_registro from login where activo = 1");
        device.waitFor("the rating on the stand-in", () -> historial(usuario).getJSONObject(0).getInt("ranking") == 4);
        assertEquals("Finalizado", historial(usuario).getJSONObject(0).getString("estado"));
    }

    /**
     * When the app is reopened while the passenger is aboard, the rebuilt home screen must show
     * Abordo without drawing a route line to the taxi.
     */
    @Test
    public void theAppOpenedAgainAboardDrawsNoRouteToTheTaxi() throws Exception {
        Taxi taxi = new Taxi(LAT + 0.003, LNG, "solicitudN");
        AppHost device = new AppHost("device-abordo");
        HomePrincipalCliente home = signIn(device);
        JSONObject offer = viaje(device, home, taxi, LAT + 0.002, LNG);
        taxi.status(offer, 2, "Pasajero abordo.");
        // Waiting on the stored estado_posicion rather than on the screen ensures the aboard
        // status is saved before the screen is closed.
        device.waitFor("aboard", () -> "2".equals(device.row("select estado_posicion from tb_solicitudes where estado = 1")));

        home.finish(); // the system closes the screen in the background; the passenger opens the app again
        device.pump();
        device.launch(Inicio.class);
        device.waitFor("the home screen again", () -> device.top() instanceof HomePrincipalCliente && device.top() != home
                && ((TextView) device.top().findViewById(R.id.lblEstado)).getText().toString().equals("Abordo"));
        device.settle();
        // settle lets pending work run first, so a line drawn late would still be counted.
        assertEquals(0, MapProbe.lines(HomePrincipalCliente.getMap()).size());
    }
}
