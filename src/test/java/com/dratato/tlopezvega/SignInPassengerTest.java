package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import modelo.DataBase;
import modelo.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInPassengerTest {

    /** Types the account on Inicio and taps Ingresar; returns the home screen it opens. */
    static HomePrincipalCliente signIn(final AppHost device, String email, String password) {
        Inicio inicio = device.launch(Inicio.class);
        ((EditText) inicio.findViewById(R.id.email)).setText(email);
        ((EditText) inicio.findViewById(R.id.password)).setText(password);
        inicio.findViewById(R.id.email_sign_in_button).performClick();
        device.waitFor("the home screen", () -> device.top() instanceof HomePrincipalCliente);
        return device.top();
    }

    @Test
    public void signInStoresTheSessionAndOpensTheHomeScreenAgainOnTheNextStart() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost("device-p1");
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = signIn(device, email, "secreta1");

        TextView header = ((android.support.design.widget.NavigationView) home.findViewById(R.id.navview))
                .getHeaderView(0).findViewById(R.id.lblUsuarioHeader);
        assertEquals(email.toUpperCase(), header.getText().toString());
        DataBase db = new DataBase(home).abrir();
        Login session = db.usuarioLogeadoC();
        db.cerrar();
        assertNotNull(session);
        assertEquals(email, session.getUsuario());

        // the app started again: Inicio finds the stored session and opens the home screen
        device.launch(Inicio.class);
        assertTrue(device.top() instanceof HomePrincipalCliente);
    }
}
