package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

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
        email.setText("no-es-correo");
        inicio.findViewById(R.id.email_sign_in_button).performClick();
        device.pump();

        assertEquals(inicio.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertEquals(inicio.getString(R.string.error_field_required), String.valueOf(password.getError()));
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.login_form).getVisibility());
        assertTrue(inicio.findViewById(R.id.lyoutInicioLoading).getVisibility() != View.VISIBLE);
        assertEquals(inicio, device.top());
    }
}
