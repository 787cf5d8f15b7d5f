/*
 * Goes from Inicio into driver mode and its sign-up, and registers a new unit. It confirms the
 * completion dialog, signs in with that unit on the driver login that opens, and checks the stored
 * taxista row.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D2: a new driver signs up on RegistroActivityTaxista, confirms the dialog and signs in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterDriverTest {

    @Test
    public void signUpConfirmsInADialogAndTheNewDriverSignsIn() throws Exception {
        final AppHost device = new AppHost("device-d2");
        device.launch(Inicio.class);
        device.tap("Modo taxista");
        device.tap("Registrarse");
        // For a non-negative nanoTime this is in 100000..999999; for example, ...1234567 gives
        // 234567 + 100000 = 334567.
        String unidad = String.valueOf(System.nanoTime() % 900000 + 100000);
        DriverSteps.fill(device.<RegistroActivityTaxista>top(), unidad, "pedro" + unidad + "@correo.com", "nueva9");
        device.tap("Registrarme");

        device.waitFor("the confirmation", () -> AppHost.latestDialog() != null);
        assertEquals(true, device.screenText().contains("Registro completado. Unidad " + unidad));
        device.tap("OK");
        LoginActivityTaxista login = device.top();
        ((EditText) login.findViewById(R.id.email)).setText(unidad);
        ((EditText) login.findViewById(R.id.password)).setText("nueva9");
        device.tap("Ingresar");
        device.waitFor("the driver's home", () -> device.top() instanceof HomePrincipalTaxista);
        // The row is queried by unit; the assert expects Jeepeta stored as tipo_vehiculo 2.
        assertEquals("Pedro Diaz|Jeepeta|2", device.row("select nombre, vehiculo, tipo_vehiculo from taxista where unidad = ?", unidad));
    }
}
