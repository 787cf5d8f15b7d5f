/*
 * Checks that a ride request carries the vehicle type and passenger count of the last vehicle
 * tapped, reading each offer as the taxi's device hears it on solicitudN. There are two requests:
 * one for Confortable, which is cancelled, and one where Minibus, a typed count, Confortable and
 * Basico are tapped in turn.
 */
package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P4's rule for the vehicle and passenger count: the last vehicle tapped is the one requested. */
@RunWith(RobolectricTestRunner.class)
public class VehiculoTest {

    @Test
    public void theTappedVehicleAndItsPassengerCountAreRequested() throws Exception {
        Taxi taxi = new Taxi(LAT + 0.003, LNG, "solicitudN");
        AppHost device = new AppHost("device-vehiculo");
        HomePrincipalCliente home = signIn(device);

        pedir(device, home, R.id.imgConfortable, "Calle 3 esq. Avenida 2. ", "");
        JSONObject offer = taxi.device.next("solicitudN");
        assertEquals(2, offer.getInt("tipoVeh"));
        assertEquals(1, offer.getInt("cant_mini"));
        // The cancel asks for confirmation and then shows a timeout message, and both are answered
        // before the next request is made.
        tap(inDialog(R.id.btnCancelar));
        ok("Seguro que quiere cancelar?");
        ok("Tiempo de espera agotado.");

        device.settle();
        tap(home.findViewById(R.id.btnLyoutPedir));
        device.waitFor("the request dialog", () -> inDialog(R.id.imgMinibus) != null);
        // The count of 5 typed for Minibus must not survive the later taps, so the offer ends with
        // type 1 and a count of 1.
        tap(inDialog(R.id.imgMinibus));
        ((EditText) inDialog(R.id.txtCantidad)).setText("5");
        tap(inDialog(R.id.imgConfortable));
        tap(inDialog(R.id.imgBasico));
        ((EditText) inDialog(R.id.txtDireccion)).setText("Calle 3 esq. Avenida 2. ");
        tap(inDialog(R.id.btnAceptar));
        device.waitFor("the address confirmation", () -> inDialog(R.id.txtDireccionActual) != null);
        // The button is looked up from the confirmation's own root view, because the request
        // dialog also has a btnAceptar.
        tap(inDialog(R.id.txtDireccionActual).getRootView().findViewById(R.id.btnAceptar));
        offer = taxi.device.next("solicitudN");
        assertEquals(1, offer.getInt("tipoVeh"));
        assertEquals(1, offer.getInt("cant_mini"));
    }
}
