/*
 * Tapping Ingresar with both fields empty marks both as required and focuses the unit field. A
 * wrong password for a real unit clears those errors and shows the server's message in lblError.
 * The login form stays on top, and no taxista row is stored.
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

/** D1's rules: empty fields stay on the screen with their errors; a refusal shows the server's message. */
@RunWith(RobolectricTestRunner.class)
public class SignInDriverErrorsTest {

    @Test
    public void emptyFieldsShowErrorsAndARefusalShowsTheMessage() throws Exception {
        // The unit exists, so only the password can be why it is refused.
        int unidad = StandIn.driver("buena1", "Carro");
        final AppHost device = new AppHost("device-d1e");
        final LoginActivityTaxista login = device.launch(LoginActivityTaxista.class);
        EditText unit = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        device.tap("Ingresar");
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, String.valueOf(unit.getError()));
        assertEquals(required, String.valueOf(password.getError()));
        assertTrue(unit.isFocused());

        unit.setText(String.valueOf(unidad));
        password.setText("mala");
        device.tap("Ingresar");
        // The field errors clear once both fields are filled, even though the sign-in then fails.
        assertNull(unit.getError());
        final TextView error = login.findViewById(R.id.lblError);
        device.waitFor("the refusal", () -> error.getText().length() > 0);
        assertEquals("* Unidad o clave incorrectos. *", error.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(login, device.top());
        // A refused sign-in stores no local driver row.
        assertNull(device.row("select * from taxista"));
    }
}
