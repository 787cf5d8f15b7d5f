/*
 * Signs a driver in on this device, then signs the same unit in again through the backend under
 * another imei and announces it on dispatch. It expects this app to exit with status 0, clear the
 * active taxista row and leave Servicio stopped.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servicio.Servicio;

/** D9: the same driver signing in on a second device signs this one out. */
@RunWith(RobolectricTestRunner.class)
public class SecondDeviceDriverTest {

    @Test
    public void signingInElsewhereSignsThisDeviceOut() throws Exception {
        int unidad = StandIn.driver("otro1", "Carro");
        final AppHost device = new AppHost("device-d9a");
        device.fix(18.4499, -69.9751);
        DriverSteps.signIn(device, unidad, "otro1");
        String id = device.row("select id_reg from taxista where activo = 1");
        // The wait makes sure this device's own announcement reached dispatch before the second
        // one is sent.
        device.waitFor("this device on the dispatch server", () -> StandIn.logged("usrTipo", "\"imei\":\"device-d9a\"") != null);

        // Exit statuses are recorded instead of ending the test run; the finally clears the
        // security manager whether or not the wait succeeds.
        AppHost.Exits end = AppHost.refuseExit();
        try {
            StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=otro1&tipo=2&imei=device-d9b&modo=1");
            StandIn.Device other = new StandIn.Device("usrTipo");
            // The second device uses the same idr and unit with a new imei, at position 0, 0.
            other.say("usrTipo", new JSONObject().put("idr", id).put("tpo", "2").put("uni", String.valueOf(unidad))
                    .put("imei", "device-d9b").put("lat", "0").put("lng", "0"));
            device.waitFor("the sign-out", () -> !end.statuses.isEmpty());
            device.pump();
            other.close();
        } finally {
            System.setSecurityManager(null);
        }
        // The first recorded exit status is 0.
        assertEquals(Integer.valueOf(0), end.statuses.get(0));
        assertNull(device.row("select * from taxista where activo = 1"));
        assertNull(device.service(Servicio.class));
    }
}
