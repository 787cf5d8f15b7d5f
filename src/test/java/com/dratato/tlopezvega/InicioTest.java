/*
 * Checks the sign-in screen's two failures. A malformed email with an empty password must set
 * field errors on both inputs without showing the loading layout or leaving Inicio. A wrong
 * password for a real passenger must show the server's refusal in lblError and store no active
 * login row.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void badEmailAndEmptyPasswordShowBothErrorsAndSendNothing() {
        AppHost device = new AppHost("device-inicio");
        Inicio inicio = device.launch(Inicio.class);
        assertTrue(device.screenText().contains("Ingresar"));

        EditText email = inicio.findViewById(R.id.email);
        EditText password = inicio.findViewById(R.id.password);
        // The password field is left empty, so both validations fail on the same click.
        email.setText("no-es-correo");
        inicio.findViewById(R.id.email_sign_in_button).performClick();
        device.pump();

        assertEquals(inicio.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertEquals(inicio.getString(R.string.error_field_required), String.valueOf(password.getError()));
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.login_form).getVisibility());
        // The loading layout must not be visible, since validation failed before anything was
        // sent.
        assertTrue(inicio.findViewById(R.id.lyoutInicioLoading).getVisibility() != View.VISIBLE);
        assertEquals(inicio, device.top());
    }

    @Test
    public void aRefusalShowsTheServersMessageAndStoresNoSession() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost("device-inicio-refusal");
        final Inicio inicio = device.launch(Inicio.class);
        ((EditText) inicio.findViewById(R.id.email)).setText(email);
        ((EditText) inicio.findViewById(R.id.password)).setText("otra-clave");
        inicio.findViewById(R.id.email_sign_in_button).performClick();

        final TextView error = inicio.findViewById(R.id.lblError);
        device.waitFor("the refusal", () -> error.getText().length() > 0);
        assertEquals("Usuario o clave incorrectos.", error.getText().toString());
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.login_form).getVisibility());
        assertEquals(inicio, device.top());
        // No login row with activo = 1 means the refused attempt did not store a session.
        assertNull(device.row("select usuario from login where activo = 1"));
    }
}
