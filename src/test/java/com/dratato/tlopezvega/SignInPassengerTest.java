package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInPassengerTest {

    @Test
    public void signInStoresTheSessionAndOpensTheHomeScreenAgainOnTheNextStart() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost("device-p1");
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");

        TextView header = ((NavigationView) home.findViewById(R.id.navview))
                .getHeaderView(0).findViewById(R.id.lblUsuarioHeader);
        assertEquals(email.toUpperCase(), header.getText().toString());
        assertEquals(email, device.row("select usuario from login where activo = 1"));

        // the app started again: Inicio finds the stored session and opens the home screen
        device.launch(Inicio.class);
        assertTrue(device.top() instanceof HomePrincipalCliente);

        // a second passenger on the same phone (a password with & and +), signing in and out in turn with the first: each
        // keeps their own session row
        String id = device.row("select id_registro from login where activo = 1");
        String other = StandIn.passenger("se&cre+ta2");
        device.salir();
        Pasajero.signIn(device, other, "se&cre+ta2");
        device.salir();
        Pasajero.signIn(device, other, "se&cre+ta2");
        assertEquals(id + "|" + email + "|0", device.row("select id_registro, usuario, activo from login where id_registro = ?", id));
        assertEquals(other, device.row("select usuario from login where activo = 1"));
        assertNotNull(StandIn.logged("https POST servicio.example/base/app/lg_system.php", other)); // signed in over https
    }
}
