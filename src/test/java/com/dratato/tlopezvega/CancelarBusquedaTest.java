/*
 * Covers a passenger's search that ends without a driver. Two taxis, one on each side of the
 * pickup, receive the request, and each unit's sighting adds one dot to lyoutVisto however often
 * it is repeated. Cancelar asks for confirmation, closes the search, sends a type 1 cancel for
 * that request and records it as Cancelado. A second search then runs untouched until the app
 * gives up by itself after about 60 seconds and cancels it the same way.
 */
package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P4's ends without a driver: "Cancelar" while searching, then a second search that nobody takes for 60 s. */
@RunWith(RobolectricTestRunner.class)
public class CancelarBusquedaTest {

    @Test
    public void cancelWhileSearchingThenNoDriverFor60Seconds() throws Exception {
        Taxi a = new Taxi(LAT + 0.003, LNG, "solicitudN", "rlunt");
        Taxi b = new Taxi(LAT - 0.003, LNG, "solicitudN", "rlunt");
        AppHost device = new AppHost("device-cancelar");
        HomePrincipalCliente home = signIn(device);
        String usuario = device.row("select id_registro from login where activo = 1");

        pedir(device, home, R.id.imgBasico, "Calle 3 esq. Avenida 2. ", "Portón negro");
        JSONObject first = a.sees();
        // b receives the first request as well; only its later saw calls report it as seen.
        b.device.next("solicitudN");
        LinearLayout vistos = inDialog(R.id.lyoutVisto);
        device.waitFor("a's dot", () -> vistos.getChildCount() == 1);
        a.saw(first); // a unit seeing it again adds no dot, before and after another unit's
        Thread.sleep(300);
        b.saw(first);
        b.saw(first);
        device.waitFor("b's dot", () -> vistos.getChildCount() >= 2);
        // The extra wait and pump let any late duplicate dot appear before exactly 2 is asserted:
        // one for a and one for b, even though b reported twice.
        Thread.sleep(500);
        device.pump();
        assertEquals(2, vistos.getChildCount());
        tap(inDialog(R.id.btnCancelar));
        ok("Seguro que quiere cancelar?");
        device.waitFor("the notice", () -> dialog("Tiempo de espera agotado.") != null);
        assertNull(inDialog(R.id.lyoutVisto));
        JSONObject cancel = a.device.next("rlunt");
        // tipo and idServ are compared as one string, for example "1/42" for request 42, so a
        // failure shows both values.
        assertEquals(1 + "/" + first.getInt("id_solicitud"), cancel.getInt("tipo") + "/" + cancel.getInt("idServ"));
        // After cancelling, the app's current request id is back to 0.
        assertEquals(0, HomePrincipalCliente.getIdSolicitud());
        assertEquals("Cancelado", historial(usuario).getJSONObject(0).getString("estado"));
        ok("Tiempo de espera agotado.");

        long start = System.currentTimeMillis();
        pedir(device, home, R.id.imgBasico, "Calle 3 esq. Avenida 2. ", "Portón negro");
        JSONObject second = b.sees();
        LinearLayout vistos2 = inDialog(R.id.lyoutVisto);
        device.waitFor("b's dot", () -> vistos2.getChildCount() == 1);
        a.sees(); // a saw the first search too
        device.waitFor("a's dot as well", () -> vistos2.getChildCount() == 2);

        // Polls for up to 90 s, pumping every 250 ms, so the app's timeout runs in real time.
        while (dialog("Tiempo de espera agotado.") == null && System.currentTimeMillis() - start < 90000) {
            device.pump();
            Thread.sleep(250);
        }
        assertTrue(dialog("Tiempo de espera agotado.") != null);
        // The lower bound of 58 s leaves a little slack under 60 s; a notice after 45 s, for
        // example, fails here.
        assertTrue("cancelled after about 60 s", System.currentTimeMillis() - start >= 58000);
        assertNull(inDialog(R.id.lyoutVisto));
        // The automatic cancel reaches b and names the second request's id.
        assertEquals(second.getInt("id_solicitud"), b.device.next("rlunt").getInt("idServ"));
        assertEquals("Cancelado", historial(usuario).getJSONObject(0).getString("estado"));
    }
}
