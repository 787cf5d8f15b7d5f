package com.dratato.tlopezvega;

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

import modelo.DataBase;
import modelo.MensajesChat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P5: following the trip with its driver, from the driver card to the rating. */
@RunWith(RobolectricTestRunner.class)
public class ViajeTest {

    @Test
    public void statusesChatCallEndFareAndRating() throws Exception {
        Pasajero.Taxi taxi = new Pasajero.Taxi(Pasajero.LAT + 0.003, Pasajero.LNG, "solicitudN", "wpopzx", "fnsercx");
        AppHost device = new AppHost("device-viaje");
        HomePrincipalCliente home = Pasajero.signIn(device);
        JSONObject offer = Pasajero.viaje(device, home, taxi, Pasajero.LAT + 0.002, Pasajero.LNG);
        int id = offer.getInt("id_solicitud");
        TextView estado = home.findViewById(R.id.lblEstado);

        taxi.status(offer, 1, "El taxista ya llegó.", Pasajero.LAT, Pasajero.LNG);
        device.waitFor("the arrival", () -> Pasajero.dialog("El taxista ya llegó.") != null);
        assertEquals("El taxista ya llego", estado.getText().toString());
        Pasajero.tap(Pasajero.dialog("El taxista ya llegó.").findViewById(R.id.btnAceptar));

        Pasajero.tap(home.findViewById(R.id.btnContactar));
        Pasajero.tap(Pasajero.inDialog(R.id.btnChat));
        ((EditText) Pasajero.inDialog(R.id.txtEnviar)).setText("Ya salgo");
        Pasajero.tap(Pasajero.inDialog(R.id.imgBntEnviarChat));
        JSONObject sent = taxi.device.next("wpopzx");
        assertEquals(id, sent.getInt("idServ"));
        assertEquals("Ya salgo", sent.getString("msj"));
        taxi.device.say("wpopzx", new JSONObject().put("idServ", id).put("msj", "Estoy en la puerta").put("hora", "10:05 AM").put("tipo", 2).put("mod", 2));
        device.waitFor("the driver's message", () -> Pasajero.texts(Pasajero.inDialog(R.id.lyoutMainMsgs)).contains("Estoy en la puerta"));
        Pasajero.tap(Pasajero.inDialog(R.id.imgCerrar));
        assertNull(Pasajero.inDialog(R.id.lyoutMainMsgs));
        Pasajero.tap(home.findViewById(R.id.btnContactar));
        Pasajero.tap(Pasajero.inDialog(R.id.btnChat));
        String chat = Pasajero.texts(Pasajero.inDialog(R.id.lyoutMainMsgs));
        assertTrue(chat, chat.indexOf("Ya salgo") >= 0 && chat.indexOf("Ya salgo") < chat.indexOf("Estoy en la puerta"));
        DataBase db = new DataBase(home).abrir();
        List<MensajesChat> stored = db.verMensajes();
        db.cerrar();
        assertEquals(2, stored.size());
        assertEquals(1, stored.get(0).getTipo());
        assertEquals(2, stored.get(1).getTipo());
        Pasajero.tap(Pasajero.inDialog(R.id.imgCerrar));

        Pasajero.tap(home.findViewById(R.id.btnContactar));
        Pasajero.tap(Pasajero.inDialog(R.id.btnLlamar));
        Pasajero.tap(Pasajero.dialog("Desea llamar al taxista?").findViewById(R.id.btnAceptar));
        Intent call = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:8095556789", call.getDataString());

        taxi.status(offer, 2, "Pasajero abordo.", Pasajero.LAT, Pasajero.LNG);
        device.waitFor("aboard", () -> estado.getText().toString().equals("Abordo"));
        assertTrue(Pasajero.dialog("Pasajero abordo.") != null);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnCancelarServicio).getVisibility());
        taxi.status(offer, 3, "Viaje iniciado.", Pasajero.LAT, Pasajero.LNG);
        device.waitFor("the trip", () -> estado.getText().toString().equals("Viaje iniciado"));
        assertTrue(Pasajero.dialog("Viaje iniciado.") != null);
        taxi.device.say("ubspds", new JSONObject().put("servicio_id", id).put("modo", "taxista").put("lat", Pasajero.LAT + 0.01).put("lng", Pasajero.LNG));
        taxi.device.say("fnsercx", new JSONObject().put("servicio", id).put("taxi", taxi.unidad).put("lat", Pasajero.LAT + 0.01)
                .put("lng", Pasajero.LNG + 0.01).put("idTax", taxi.id));
        JSONObject fin = taxi.device.next("fnsercx");
        device.waitFor("the fare", () -> Pasajero.inDialog(R.id.txtTarifaMonto) != null);
        assertEquals(fin.getString("fecha"), ((TextView) Pasajero.inDialog(R.id.txtTarifaFecha)).getText().toString());
        assertEquals(fin.getString("km"), ((TextView) Pasajero.inDialog(R.id.txtKm)).getText().toString());
        assertEquals(fin.getString("tarifa"), ((TextView) Pasajero.inDialog(R.id.txtTarifaMonto)).getText().toString());
        GoogleMap recorrido = Pasajero.map((SupportMapFragment) home.getSupportFragmentManager().findFragmentByTag("1")
                .getChildFragmentManager().findFragmentById(R.id.mapRecorridoCliente));
        List<LatLng> line = MapProbe.lines(recorrido).get(0);
        assertEquals(3, line.size());
        assertTrue(Pasajero.at(line.get(2), Pasajero.LAT + 0.01, Pasajero.LNG + 0.01));
        assertEquals(2, MapProbe.markers(recorrido).size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCancelarServicio).getVisibility()); // back for the next trip

        Pasajero.tap(Pasajero.inDialog(R.id.star4));
        Pasajero.tap(Pasajero.inDialog(R.id.txtTarifaMonto).getRootView().findViewById(R.id.btnAceptar));
        assertNull(Pasajero.inDialog(R.id.txtTarifaMonto));
        GoogleMap map = HomePrincipalCliente.getMap();
        assertEquals(0, MapProbe.markers(map).size() + MapProbe.lines(map).size());
        db = new DataBase(home).abrir();
        assertNull(db.getSolicitud());
        assertEquals(0, db.verMensajes().size());
        String usuario = db.getIdUsuario();
        db.cerrar();
        device.waitFor("the rating on the stand-in", () -> Pasajero.historial(usuario).getJSONObject(0).getInt("ranking") == 4);
        assertEquals("Finalizado", Pasajero.historial(usuario).getJSONObject(0).getString("estado"));
    }
}
