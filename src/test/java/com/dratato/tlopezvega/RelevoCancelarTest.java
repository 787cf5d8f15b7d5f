package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.MapProbe;

import modelo.DataBase;
import modelo.Taxista;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P5: the driver asks for relief, the passenger asks again, the next driver takes it and the passenger cancels it. */
@RunWith(RobolectricTestRunner.class)
public class RelevoCancelarTest {

    @Test
    public void reliefRequestsAgainAndTheServiceIsCancelled() throws Exception {
        Pasajero.Taxi a = new Pasajero.Taxi(Pasajero.LAT + 0.003, Pasajero.LNG, "solicitudN", "rlunt");
        Pasajero.Taxi b = new Pasajero.Taxi(Pasajero.LAT - 0.003, Pasajero.LNG, "solicitudN", "rlunt");
        AppHost device = new AppHost("device-relevo");
        HomePrincipalCliente home = Pasajero.signIn(device);
        JSONObject offer = Pasajero.viaje(device, home, a, Pasajero.LAT + 0.002, Pasajero.LNG);
        b.device.next("solicitudN");
        b.device.next("solicitudN"); // taken by a

        a.device.say("rlunt", new JSONObject().put("idServ", offer.getInt("id_solicitud")).put("tipo", 2).put("unidad", a.unidad)
                .put("lat", Pasajero.LAT).put("lng", Pasajero.LNG));
        device.waitFor("the relief dialog", () -> Pasajero.dialog("El taxista a solicitado un relevo.") != null);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lyoutRecibido).getVisibility());
        assertEquals(0, MapProbe.markers(HomePrincipalCliente.getMap()).size());
        DataBase db = new DataBase(home).abrir();
        assertEquals(12, db.getSolicitud().getEstadoPosicion());
        String usuario = db.getIdUsuario();
        db.cerrar();

        Pasajero.tap(Pasajero.dialog("El taxista a solicitado un relevo.").findViewById(R.id.btnAceptar));
        device.waitFor("the searching dialog", () -> Pasajero.inDialog(R.id.lyoutVisto) != null);
        JSONObject again = b.sees();
        assertNotEquals(offer.getInt("id_solicitud"), again.getInt("id_solicitud"));
        assertEquals(offer.getString("direccion"), again.getString("direccion"));
        assertEquals(offer.getString("ref"), again.getString("ref"));
        b.accepts(again, Pasajero.LAT - 0.002, Pasajero.LNG);
        device.waitFor("the next driver's card", () -> home.findViewById(R.id.lyoutRecibido).getVisibility() == View.VISIBLE);
        db = new DataBase(home).abrir();
        Taxista stored = db.getSolicitud();
        db.cerrar();
        assertEquals(String.valueOf(b.unidad), stored.getUnidad());
        a.status(offer, 2, "Pasajero abordo.", Pasajero.LAT, Pasajero.LNG); // late, from the relieved driver: ignored
        b.status(again, 4, "Taxista avanzando.", Pasajero.LAT, Pasajero.LNG);
        device.waitFor("b's status", () -> Pasajero.dialog("Taxista avanzando.") != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCancelarServicio).getVisibility());
        Pasajero.tap(Pasajero.dialog("Taxista avanzando.").findViewById(R.id.btnAceptar));

        Pasajero.tap(home.findViewById(R.id.btnCancelarServicio));
        Pasajero.tap(Pasajero.dialog("Seguro que quiere cancelar el servicio").findViewById(R.id.btnAceptar));
        JSONObject cancel = b.device.next("rlunt");
        assertEquals(1, cancel.getInt("tipo"));
        assertEquals(again.getInt("id_solicitud"), cancel.getInt("idServ"));
        device.pump();
        assertEquals(View.VISIBLE, home.findViewById(R.id.lyoutSolicitud).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lyoutRecibido).getVisibility());
        assertEquals(0, MapProbe.markers(HomePrincipalCliente.getMap()).size());
        db = new DataBase(home).abrir();
        assertNull(db.getSolicitud());
        db.cerrar();
        assertEquals("Cancelado", Pasajero.historial(usuario).getJSONObject(0).getString("estado"));
        assertEquals("Relevo", Pasajero.historial(usuario).getJSONObject(1).getString("estado"));
    }
}
