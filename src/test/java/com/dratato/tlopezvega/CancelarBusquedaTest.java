package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;

import modelo.DataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P4's ends without a driver: "Cancelar" while searching, then a second search that nobody takes for 60 s. */
@RunWith(RobolectricTestRunner.class)
public class CancelarBusquedaTest {

    @Test
    public void cancelWhileSearchingThenNoDriverFor60Seconds() throws Exception {
        Pasajero.Taxi a = new Pasajero.Taxi(Pasajero.LAT + 0.003, Pasajero.LNG, "solicitudN", "rlunt");
        Pasajero.Taxi b = new Pasajero.Taxi(Pasajero.LAT - 0.003, Pasajero.LNG, "solicitudN", "rlunt");
        AppHost device = new AppHost("device-cancelar");
        HomePrincipalCliente home = Pasajero.signIn(device);
        DataBase db = new DataBase(home).abrir();
        String usuario = db.getIdUsuario();
        db.cerrar();

        Pasajero.pedir(device, home, R.id.imgBasico, "Calle 3 esq. Avenida 2. ", "Portón negro");
        JSONObject first = a.sees();
        b.device.next("solicitudN");
        LinearLayout vistos = Pasajero.inDialog(R.id.lyoutVisto);
        device.waitFor("a's dot", () -> vistos.getChildCount() == 1);
        Pasajero.tap(Pasajero.inDialog(R.id.btnCancelar));
        Dialog seguro = Pasajero.dialog("Seguro que quiere cancelar?");
        Pasajero.tap(seguro.findViewById(R.id.btnAceptar));
        device.waitFor("the notice", () -> Pasajero.dialog("Tiempo de espera agotado.") != null);
        assertNull(Pasajero.inDialog(R.id.lyoutVisto));
        JSONObject cancel = a.device.next("rlunt");
        assertEquals(1, cancel.getInt("tipo"));
        assertEquals(first.getInt("id_solicitud"), cancel.getInt("idServ"));
        assertEquals(0, HomePrincipalCliente.getIdSolicitud());
        assertEquals("Cancelado", Pasajero.historial(usuario).getJSONObject(0).getString("estado"));
        Pasajero.tap(Pasajero.dialog("Tiempo de espera agotado.").findViewById(R.id.btnAceptar));

        long start = System.currentTimeMillis();
        Pasajero.pedir(device, home, R.id.imgBasico, "Calle 3 esq. Avenida 2. ", "Portón negro");
        JSONObject second = b.sees();
        LinearLayout vistos2 = Pasajero.inDialog(R.id.lyoutVisto);
        device.waitFor("b's dot", () -> vistos2.getChildCount() == 1);
        a.sees(); // a saw the first search too
        device.waitFor("a's dot as well", () -> vistos2.getChildCount() == 2);

        while (Pasajero.dialog("Tiempo de espera agotado.") == null && System.currentTimeMillis() - start < 90000) {
            device.pump();
            Thread.sleep(250);
        }
        assertTrue(Pasajero.dialog("Tiempo de espera agotado.") != null);
        assertTrue("cancelled after about 60 s", System.currentTimeMillis() - start >= 58000);
        assertNull(Pasajero.inDialog(R.id.lyoutVisto));
        assertEquals(second.getInt("id_solicitud"), b.device.next("rlunt").getInt("idServ"));
        assertEquals("Cancelado", Pasajero.historial(usuario).getJSONObject(0).getString("estado"));
    }
}
