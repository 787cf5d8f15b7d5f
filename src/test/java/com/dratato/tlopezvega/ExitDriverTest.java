package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servicio.Servicio;

/** D9's "Salir": the session ends, the logout reaches the stand-in before the process ends, Servicio stops. */
@RunWith(RobolectricTestRunner.class)
public class ExitDriverTest {

    @Test
    public void salirEndsTheSessionSendsTheLogoutAndStopsTheService() throws Exception {
        int unidad = StandIn.driver("salir1", "Carro");
        AppHost device = new AppHost("device-d9x");
        device.fix(18.4499, -69.9751);
        DriverSteps.signIn(device, unidad, "salir1");
        String id = device.row("select id_reg from taxista where activo = 1");
        AppHost.Exits end = device.salir();
        assertEquals(Integer.valueOf(0), end.statuses.get(0));
        // The logout must name the stored id_reg as usuario, with tipo 2, the device's imei and
        // modo 2; the sign-in posts in the other tests use modo=1.
        final String[] logout = {"lg_system.php", "\"usuario\":\"" + id + "\"", "\"tipo\":\"2\"", "\"imei\":\"device-d9x\"", "\"modo\":\"2\""};
        device.waitFor("the logout on the stand-in", () -> StandIn.logged(logout) != null);
        // logged returns a time, and it must not be after the first exit recorded in end.first.
        assertFalse("the process ended before the logout reached the stand-in", StandIn.logged(logout).isAfter(end.first));
        assertNull(device.row("select * from taxista where activo = 1"));
        assertNull(device.service(Servicio.class));
    }
}
