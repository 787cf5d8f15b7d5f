/*
 * Two checks on the passenger's side menu, each with a new passenger signed in on a new device
 * after a GPS fix. "Bienvenida" shows the welcome text, and its menu_opcion_1 entry starts a call
 * to the base only while CALL_PHONE is granted. "Salir" asks for System.exit(0), clears the active
 * login and the chat table, and stops ServicioCliente.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import modelo.DataBase;
import servicio.ServicioCliente;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BienvenidaSalirTest {

    @Test
    public void welcomeOpensLlamarCallsTheBaseWhenAllowed() throws Exception {
        String email = StandIn.passenger("secreta1");
        AppHost device = new AppHost(StandIn.unique("dev-p9-"));
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");

        device.menu("Bienvenida");
        assertTrue(device.screenText().contains("¡Bienvenido!"));

        // the dialer is no screen of the app: the started activity is read before any pump
        Menu drawer = ((NavigationView) home.findViewById(R.id.navview)).getMenu();
        // With the permission denied, performing the entry must start no activity at all.
        shadowOf(device.app).denyPermissions(Manifest.permission.CALL_PHONE);
        // performIdentifierAction runs the menu entry directly, without opening the drawer.
        drawer.performIdentifierAction(R.id.menu_opcion_1, 0);
        assertNull(shadowOf(device.app).getNextStartedActivity());

        shadowOf(device.app).grantPermissions(Manifest.permission.CALL_PHONE);
        drawer.performIdentifierAction(R.id.menu_opcion_1, 0);
        Intent call = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call is an ACTION_CALL to a tel: URI, so it dials without going through the dialer
        // screen.
        assertEquals("tel:8095550100", call.getDataString());
    }

    @Test
    public void salirEndsTheSessionClearsChatAndStopsTheService() throws Exception {
        String email = StandIn.passenger("secreta1");
        AppHost device = new AppHost(StandIn.unique("dev-p9s-"));
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");
        DataBase db = new DataBase(home).abrir();
        // A chat row is written first, so the count of 0 afterwards shows that Salir deleted it.
        db.guardarChat("Voy en camino", 2, "10:00 AM");
        db.cerrar();
        assertTrue(device.service(ServicioCliente.class) != null);

        // salir makes the exit throw, so statuses holds what the app asked for: here exactly one
        // exit, with status 0.
        final AppHost.Exits exits = device.salir();
        assertEquals("[0]", exits.statuses.toString());
        // null means no login row with activo = 1 is left.
        assertNull(device.row("select usuario from login where activo = 1"));
        assertEquals("0", device.row("select count(*) from chat_ope"));
        assertNull(device.service(ServicioCliente.class));
    }
}
