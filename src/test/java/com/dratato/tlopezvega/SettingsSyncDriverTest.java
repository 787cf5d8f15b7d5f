package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import modelo.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * P1's start with a stored driver session (the driver's home opens), and D7's settings sync: when the
 * driver's session starts, setting_sync.php refreshes the paid-until date and km.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncDriverTest {

    @Test
    public void aStoredSessionGetsThePaidUntilDateAndKmFromTheServer() throws Exception {
        int unidad = StandIn.driver("sync1", "Carro");
        final AppHost device = new AppHost("device-d7s");
        DriverSteps.storedSession(device, unidad, "sync1", "2020-01-31");
        DataBase db = new DataBase(device.app).abrir();
        db.insertarKm("9");
        db.cerrar();

        device.launch(Inicio.class); // the stored session opens the driver's home
        assertTrue(device.top() instanceof HomePrincipalTaxista);
        final String paidUntil = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        device.waitFor("the synced date", () -> paidUntil.equals(device.row("select pgo_hasta from taxista")));
        assertEquals("3", device.row("select km from tb_setting"));
        device.menu("Perfil");
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(paidUntil)),
                ((TextView) device.top().findViewById(R.id.txtFecha)).getText().toString());
    }
}
