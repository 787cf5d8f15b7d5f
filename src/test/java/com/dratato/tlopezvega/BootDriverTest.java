/*
 * Sends BOOT_COMPLETED twice with a stored driver session. While a passenger login is active,
 * nothing opens. Once that login is deactivated, the driver's home opens with the driver's name in
 * its menu header. Connectivity broadcasts for a disconnected and then a connected Wi-Fi network
 * must each set EstadoConexion's private static CONECTADO, which is read by reflection.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import java.lang.reflect.Field;

import control.EstadoConexion;
import modelo.DataBase;
import modelo.RegistroCliente;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** D10: ReciveState opens the driver's home after boot and records the connectivity state. */
@RunWith(RobolectricTestRunner.class)
public class BootDriverTest {

    @Test
    public void bootOpensTheDriverHomeOnlyWithoutAPassengerSessionAndConnectivityIsRecorded() throws Exception {
        int unidad = StandIn.driver("boot1", "Carro");
        final AppHost device = new AppHost("device-d10");
        DriverSteps.storedSession(device, unidad, "boot1", "2030-01-31");
        DataBase db = new DataBase(device.app).abrir();
        RegistroCliente cliente = new RegistroCliente(7, "ana@correo.com", "x");
        // With this passenger row stored, the first boot broadcast must leave the screen stack
        // empty.
        db.crearUsuario(cliente);
        db.cerrar();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.pump();
        // A null top means the receiver started no activity.
        assertNull(device.top());

        // Every login row gets activo = 0, and the second broadcast is then expected to open the
        // driver's home.
        device.exec("update login set activo = 0"); // the passenger signed out meanwhile
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // waitFor rather than a single pump, because the home screen may appear only after work on
        // other threads ends.
        device.waitFor("the driver's home", () -> device.top() instanceof HomePrincipalTaxista);
        TextView header = ((NavigationView) device.top().findViewById(R.id.navViewTaxista)).getHeaderView(0)
                .findViewById(R.id.lblUsuarioHeaderTaxista);
        assertEquals("LUIS GOMEZ", header.getText().toString());

        ConnectivityManager manager = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The field is private, so setAccessible is needed before get(null) can read its static
        // value.
        Field conectado = EstadoConexion.class.getDeclaredField("CONECTADO");
        conectado.setAccessible(true);
        // false comes before true, so each step has to change the stored value, and a value that
        // never changes fails one of the two.
        for (boolean connected : new boolean[]{false, true}) {
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
            device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            device.pump();
            assertEquals(connected, conectado.get(null));
        }
    }
}
