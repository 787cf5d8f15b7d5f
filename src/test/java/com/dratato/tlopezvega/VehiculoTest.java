package com.dratato.tlopezvega;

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
        Pasajero.Taxi taxi = new Pasajero.Taxi(Pasajero.LAT + 0.003, Pasajero.LNG, "solicitudN");
        AppHost device = new AppHost("device-vehiculo");
        HomePrincipalCliente home = Pasajero.signIn(device);

        Pasajero.pedir(device, home, R.id.imgConfortable, "Calle 3 esq. Avenida 2. ", "");
        JSONObject offer = taxi.device.next("solicitudN");
        assertEquals(2, offer.getInt("tipoVeh"));
        assertEquals(1, offer.getInt("cant_mini"));
        Pasajero.tap(Pasajero.inDialog(R.id.btnCancelar));
        Pasajero.tap(Pasajero.dialog("Seguro que quiere cancelar?").findViewById(R.id.btnAceptar));
        Pasajero.tap(Pasajero.dialog("Tiempo de espera agotado.").findViewById(R.id.btnAceptar));

        Pasajero.tap(home.findViewById(R.id.btnLyoutPedir));
        device.waitFor("the request dialog", () -> Pasajero.inDialog(R.id.imgMinibus) != null);
        Pasajero.tap(Pasajero.inDialog(R.id.imgMinibus));
        ((EditText) Pasajero.inDialog(R.id.txtCantidad)).setText("5");
        Pasajero.tap(Pasajero.inDialog(R.id.imgConfortable));
        Pasajero.tap(Pasajero.inDialog(R.id.imgBasico));
        ((EditText) Pasajero.inDialog(R.id.txtDireccion)).setText("Calle 3 esq. Avenida 2. ");
        Pasajero.tap(Pasajero.inDialog(R.id.btnAceptar));
        device.waitFor("the address confirmation", () -> Pasajero.inDialog(R.id.txtDireccionActual) != null);
        Pasajero.tap(Pasajero.inDialog(R.id.txtDireccionActual).getRootView().findViewById(R.id.btnAceptar));
        offer = taxi.device.next("solicitudN");
        assertEquals(1, offer.getInt("tipoVeh"));
        assertEquals(1, offer.getInt("cant_mini"));
    }
}
