package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import modelo.DataBase;
import servicio.ServicioCliente;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtroDispositivoTest {

    @Test
    public void signingInOnASecondDeviceSignsThisOneOut() throws Exception {
        String email = StandIn.passenger("secreta1");
        final String androidId = StandIn.unique("dev-p10-");
        final AppHost device = new AppHost(androidId);
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");
        DataBase db = new DataBase(home).abrir();
        db.guardarChat("Hola", 2, "10:00 AM");
        db.cerrar();
        // The second device must announce itself after this one, so the wait makes sure the app's
        // own usrTipo was logged first.
        device.waitFor("the app's session on the dispatch stand-in", () -> StandIn.logged("usrTipo", "\"imei\":\"" + androidId + "\"") != null);

        final AppHost.Exits exits = AppHost.refuseExit();
        StandIn.Device other = new StandIn.Device();
        try {
            String id = device.row("select id_registro from login where activo = 1");
            // The other device reuses this session's id_registro as idr with tpo 1 and its own
            // imei.
            other.say("usrTipo", new JSONObject().put("idr", id).put("tpo", "1").put("lng", "0").put("lat", "0")
                    .put("uni", 0).put("imei", "el-otro-telefono"));
            device.waitFor("the sign-out", () -> !exits.statuses.isEmpty());
        } finally {
            // Clearing the security manager in finally makes later tests exit normally even if the
            // wait fails.
            System.setSecurityManager(null);
            other.close();
        }
        device.pump();
        assertEquals("[0]", exits.statuses.toString());
        assertNull(device.row("select usuario from login where activo = 1"));
        assertEquals("0", device.row("select count(*) from chat_ope"));
        assertNull(device.service(ServicioCliente.class));
    }
}
