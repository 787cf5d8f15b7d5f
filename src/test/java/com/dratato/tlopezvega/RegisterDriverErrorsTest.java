/*
 * Checks the driver sign-up form's own validation first. An empty surname, unit and password and a
 * malformed e-mail must each be marked, the name must not be, and the surname takes focus. It then
 * resubmits with a unit that is already registered. The backend's refusal must show in
 * lblResultado, with the form still visible, no dialog and the same screen on top.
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

/** D2's rules: invalid fields are marked with the topmost focused; a refused sign-up shows inline. */
@RunWith(RobolectricTestRunner.class)
public class RegisterDriverErrorsTest {

    @Test
    public void invalidFieldsAreMarkedAndARefusalShowsInline() throws Exception {
        int taken = StandIn.driver("otra1", "Carro");
        final AppHost device = new AppHost("device-d2e");
        final RegistroActivityTaxista form = device.launch(RegistroActivityTaxista.class);
        // The unit, e-mail and password are set as given, and the surname is emptied right after.
        DriverSteps.fill(form, "", "no-es-correo", "");
        ((EditText) form.findViewById(R.id.txtApellido)).setText("");
        device.tap("Registrarme");
        for (int id : new int[]{R.id.txtApellido, R.id.txtUnidad, R.id.txtEmail, R.id.txtClave}) {
            assertTrue(((EditText) form.findViewById(id)).getError() != null);
        }
        assertNull(((EditText) form.findViewById(R.id.txtNombre)).getError());
        // The surname is the topmost of the marked fields, so it gets the focus.
        assertTrue(form.findViewById(R.id.txtApellido).isFocused());

        // The unit is the one made at the start, so only the backend can refuse it.
        DriverSteps.fill(form, String.valueOf(taken), "otro@correo.com", "otra2");
        device.tap("Registrarme");
        final TextView resultado = form.findViewById(R.id.lblResultado);
        device.waitFor("the refusal", () -> resultado.getText().length() > 0);
        assertEquals("La unidad " + taken + " ya está registrada.", resultado.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.formRegisto).getVisibility());
        assertNull(AppHost.latestDialog());
        assertEquals(form, device.top());
    }
}
