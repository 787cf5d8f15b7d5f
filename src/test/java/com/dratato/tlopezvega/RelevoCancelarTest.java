/*
 * A trip taken by driver a is handed off through relief, requested again, taken by driver b and
 * then cancelled by the passenger. After a's relief request, the passenger's driver card and
 * markers clear and the active row's estado_posicion becomes 12. Accepting the relief dialog sends
 * a new request with the same address and ref. Only b's later status shows. Cancelling sends b an
 * rlunt of tipo 1, brings back the request layout, leaves no active row, and puts both requests in
 * the history, newest first.
 */
package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.google.android.gms.maps.MapProbe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P5: the driver asks for relief, the passenger asks again, the next driver takes it and the passenger cancels it. */
@RunWith(RobolectricTestRunner.class)
public class RelevoCancelarTest {

    @Test
    public void reliefRequestsAgainAndTheServiceIsCancelled() throws Exception {
        // Both taxis also listen for "rlunt", which b needs to hear the cancel.
        Taxi a = new Taxi(LAT + 0.003, LNG, "solicitudN", "rlunt");
        Taxi b = new Taxi(LAT - 0.003, LNG, "solicitudN", "rlunt");
        AppHost device = new AppHost("device-relevo");
        HomePrincipalCliente home = signIn(device);
        JSONObject offer = viaje(device, home, a, LAT + 0.002, LNG);
        // b hears the first offer and then the notice that a took it; reading both means b's next
        // "solicitudN" is the new request.
        b.device.next("solicitudN");
        b.device.next("solicitudN"); // taken by a

        a.relief(offer);
        device.waitFor("the relief dialog", () -> dialog("El taxista a solicitado un relevo.") != null);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lyoutRecibido).getVisibility());
        // The relief clears every marker from the map.
        assertEquals(0, MapProbe.markers(HomePrincipalCliente.getMap()).size());
        assertEquals("12", device.row("select estado_posicion from tb_solicitudes where estado = 1"));
        String usuario = device.row("select id_registro from login where activo = 1");

        // Accepting the relief dialog makes the app request again by itself.
        ok("El taxista a solicitado un relevo.");
        device.waitFor("the searching dialog", () -> inDialog(R.id.lyoutVisto) != null);
        JSONObject again = b.sees();
        // The new request has its own id but the same address and ref.
        assertNotEquals(offer.getInt("id_solicitud"), again.getInt("id_solicitud"));
        assertEquals(offer.getString("direccion"), again.getString("direccion"));
        assertEquals(offer.getString("ref"), again.getString("ref"));
        b.accepts(again, LAT - 0.002, LNG);
        device.waitFor("the next driver's card", () -> home.findViewById(R.id.lyoutRecibido).getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(b.unidad), device.row("select unidad from tb_solicitudes where estado = 1"));
        a.status(offer, 2, "Pasajero abordo."); // late, from the relieved driver: ignored
        b.status(again, 4, "Taxista avanzando.");
        device.waitFor("b's status", () -> dialog("Taxista avanzando.") != null);
        // After b's status the cancel button is offered.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCancelarServicio).getVisibility());
        ok("Taxista avanzando.");

        tap(home.findViewById(R.id.btnCancelarServicio));
        // Cancelling needs a second confirmation before anything is sent.
        ok("Seguro que quiere cancelar el servicio");
        JSONObject cancel = b.device.next("rlunt");
        // The cancel reaches b as rlunt tipo 1 for the new request's id.
        assertEquals(1 + "/" + again.getInt("id_solicitud"), cancel.getInt("tipo") + "/" + cancel.getInt("idServ"));
        device.pump();
        assertEquals(View.VISIBLE, home.findViewById(R.id.lyoutSolicitud).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lyoutRecibido).getVisibility());
        assertEquals(0, MapProbe.markers(HomePrincipalCliente.getMap()).size());
        assertNull(device.row("select serv_id from tb_solicitudes where estado = 1"));
        // Index 0 is the cancelled new request and index 1 the relieved first one.
        assertEquals("Cancelado", historial(usuario).getJSONObject(0).getString("estado"));
        assertEquals("Relevo", historial(usuario).getJSONObject(1).getString("estado"));
    }
}
