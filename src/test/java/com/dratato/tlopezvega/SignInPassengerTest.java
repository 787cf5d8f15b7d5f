package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import modelo.DataBase;
import modelo.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInPassengerTest {

    @Test
    public void signInStoresTheSessionAndOpensTheHomeScreen() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost("device-p1");
        device.fix(18.4499, -69.9751);
        Inicio inicio = device.launch(Inicio.class);
        ((EditText) inicio.findViewById(R.id.email)).setText(email);
        ((EditText) inicio.findViewById(R.id.password)).setText("secreta1");
        inicio.findViewById(R.id.email_sign_in_button).performClick();

        device.waitFor("the home screen", () -> device.top() instanceof HomePrincipalCliente);
        HomePrincipalCliente home = device.top();
        TextView header = ((android.support.design.widget.NavigationView) home.findViewById(R.id.navview))
                .getHeaderView(0).findViewById(R.id.lblUsuarioHeader);
        assertEquals(email.toUpperCase(), header.getText().toString());
        DataBase db = new DataBase(home).abrir();
        Login session = db.usuarioLogeadoC();
        db.cerrar();
        assertNotNull(session);
        assertEquals(email, session.getUsuario());
    }
}
