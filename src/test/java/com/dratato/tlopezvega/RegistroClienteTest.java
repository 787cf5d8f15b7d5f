/*
 * Covers passenger sign-up. A valid form gets a confirmation dialog whose positive button returns
 * to Inicio, and the new account then signs in and is stored as the active login. A form with bad
 * fields marks each one with its own message. An e-mail that is already signed up gets the
 * backend's refusal inline, with the form kept and no dialog.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistroClienteTest {

    /**
     * Opens the form from Inicio's register button; the pump lets the new activity start so that
     * top() returns it.
     */
    private static RegistroActivityCliente openForm(AppHost device) {
        Inicio inicio = device.launch(Inicio.class);
        inicio.findViewById(R.id.btnRegistrarse).performClick();
        device.pump();
        return device.top();
    }

    /**
     * Each call both fills all five fields and submits, so every fill is one sign-up attempt.
     */
    private static void fill(RegistroActivityCliente form, String nombre, String apellido, String email, String telefono, String clave) {
        ((EditText) form.findViewById(R.id.txtNombre)).setText(nombre);
        ((EditText) form.findViewById(R.id.txtApellido)).setText(apellido);
        ((EditText) form.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) form.findViewById(R.id.txtTelefono)).setText(telefono);
        ((EditText) form.findViewById(R.id.txtClave)).setText(clave);
        form.findViewById(R.id.btnRegistrarmeTr).performClick();
    }

    @Test
    public void signUpShowsTheAnswerAndTheNewAccountSignsIn() throws Exception {
        final AppHost device = new AppHost("device-p2");
        // A position is fixed before signing in, since the passenger's home waits for its map.
        device.fix(18.4499, -69.9751);
        // A unique e-mail keeps each run from colliding with an account that is already stored.
        String email = StandIn.unique("nuevo") + "@correo.com";
        fill(openForm(device), "Marta", "Diaz", email, "8095550001", "clave77");

        device.waitFor("the answer", () -> AppHost.latestDialog() != null);
        AlertDialog dialog = (AlertDialog) AppHost.latestDialog();
        assertTrue(device.screenText().contains("Registro completado"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
        // The positive button leaves the form; Inicio is on top again.
        assertTrue(device.top() instanceof Inicio);

        Pasajero.signIn(device, email, "clave77");
        // The active login row holds the name and phone typed on the form.
        assertEquals("Marta|8095550001", device.row("select nombre, telefono from login where activo = 1"));
    }

    @Test
    public void badFieldsAreMarkedAndARefusalKeepsTheForm() throws Exception {
        final AppHost device = new AppHost("device-p2-errores");
        final RegistroActivityCliente form = openForm(device);
        fill(form, "", "", "no-es-correo", "", "");
        // The pump lets the click's validation run before the errors are read.
        device.pump();
        String required = form.getString(R.string.error_field_required);
        // Empty fields get the required-field string; the malformed e-mail gets the invalid-email
        // string instead.
        assertEquals(required, String.valueOf(((EditText) form.findViewById(R.id.txtNombre)).getError()));
        assertEquals(required, String.valueOf(((EditText) form.findViewById(R.id.txtApellido)).getError()));
        assertEquals(form.getString(R.string.error_invalid_email), String.valueOf(((EditText) form.findViewById(R.id.txtEmail)).getError()));
        assertEquals(required, String.valueOf(((EditText) form.findViewById(R.id.txtTelefono)).getError()));
        assertEquals(required, String.valueOf(((EditText) form.findViewById(R.id.txtClave)).getError()));
        assertEquals(View.VISIBLE, form.findViewById(R.id.formRegisto).getVisibility());

        // an e-mail already signed up: the backend refuses and its message shows on the form
        String taken = StandIn.passenger("otra1");
        // The form is reused, so this attempt runs with the errors from the first one still set.
        fill(form, "Marta", "Diaz", taken, "8095550001", "clave77");
        final TextView resultado = form.findViewById(R.id.lblResultado);
        device.waitFor("the refusal", () -> resultado.getText().length() > 0);
        assertEquals("Ya existe una cuenta con ese usuario.", resultado.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.formRegisto).getVisibility());
        // A refusal opens no dialog, and the form stays on top.
        assertNull(AppHost.latestDialog());
        assertEquals(form, device.top());
    }
}
