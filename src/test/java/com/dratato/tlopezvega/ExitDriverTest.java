package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.security.Permission;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servicio.Servicio;

/** D9's "Salir": the session ends, the logout reaches the stand-in before the process ends, Servicio stops. */
@RunWith(RobolectricTestRunner.class)
public class ExitDriverTest {

    /** Where the app calls System.exit the process would end: keeps the JVM alive and notes when and how. */
    static final class ProcessEnd extends SecurityManager {
        volatile Integer status;
        volatile Instant at;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int code) {
            if (status == null) {
                at = Instant.now();
                status = code;
            }
            throw new SecurityException("the process ends here");
        }
    }

    @Test
    public void salirEndsTheSessionSendsTheLogoutAndStopsTheService() throws Exception {
        int unidad = StandIn.driver("salir1", "Carro");
        AppHost device = new AppHost("device-d9x");
        SignInDriverTest.signIn(device, unidad, "salir1");
        String id = device.row("select id_reg from taxista where activo = 1").get("id_reg");
        ProcessEnd end = new ProcessEnd();
        System.setSecurityManager(end);
        try {
            device.menu("Salir");
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), end.status);
        final String[] logout = {"lg_system.php", "\"usuario\":\"" + id + "\"", "\"tipo\":\"2\"", "\"imei\":\"device-d9x\"", "\"modo\":\"2\""};
        device.waitFor("the logout on the stand-in", () -> StandIn.logged(logout) != null);
        assertFalse("the process ended before the logout reached the stand-in", StandIn.logged(logout).isAfter(end.at));
        assertNull(device.row("select * from taxista where activo = 1"));
        assertNull(device.service(Servicio.class));
    }
}
