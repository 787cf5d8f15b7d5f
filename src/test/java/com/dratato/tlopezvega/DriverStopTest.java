package com.dratato.tlopezvega;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D6: waiting stops during a started trip, their minutes sent to getParada.php. */
@RunWith(RobolectricTestRunner.class)
public class DriverStopTest {

    @Test
    public void aStopCountsItsTimeAndEndsByTheButtonOrByDrivingOn() throws Exception {
        int unidad = StandIn.driver("clave6", "Carro");
        final AppHost device = new AppHost("driver-stop");
        device.fix(18.4510, -69.9760);
        HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "clave6");
        device.fix(18.4510, -69.9760);
        DriverSteps.Passenger passenger = new DriverSteps.Passenger("stop-passenger");
        final int id = DriverSteps.accept(device, passenger, 18.4520, -69.9770, "Sector NM");
        home.findViewById(R.id.btnEstatusTaxistaAbordar).performClick();
        DriverSteps.tap(device, R.id.btnAceptar);

        // Aboard but not started: the alert shows instead of a stop.
        home.findViewById(R.id.btnMasAbordado).performClick();
        device.pump();
        DriverSteps.tap(device, R.id.lyoutParada);
        assertTrue(device.screenText(), device.screenText().contains("Solo puede hacer una parada con el viaje iniciado."));
        DriverSteps.tap(device, R.id.btnAceptar);

        home.findViewById(R.id.btnEstatusTaxistaInicialViaje).performClick();
        DriverSteps.tap(device, R.id.btnAceptar);
        TextView tiempo = stop(device, home, 90);
        final double first = minutes(tiempo);
        DriverSteps.tap(device, R.id.btnParada);
        device.waitFor("the stop's minutes on the stand-in", () -> stopMinutes(id) == first);

        // A second stop ends by itself once the taxi drives 100 m away from it, not before.
        tiempo = stop(device, home, 30);
        device.fix(18.4514, -69.9760); // about 45 m
        assertTrue(device.screenText(), device.screenText().contains("Parada en curso"));
        device.fix(18.4530, -69.9760); // about 220 m
        assertTrue(device.screenText(), !device.screenText().contains("Parada en curso"));
        final double total = first + minutes(tiempo);
        device.waitFor("both stops on the stand-in", () -> Math.abs(stopMinutes(id) - total) < 0.11);

        home.findViewById(R.id.btnEstatusTaxistaTerminar).performClick();
        DriverSteps.tap(device, R.id.btnAceptar);
        String incluido = passenger.socket.next("fnsercx").getString("incluido");
        assertTrue(incluido, incluido.endsWith(", " + new java.text.DecimalFormat("0.#").format(stopMinutes(id)) + " min de espera x RD$ 5"));
    }

    /** Opens the stop from the "more" menu and lets its timer run about that many seconds. */
    private static TextView stop(AppHost device, HomePrincipalTaxista home, int seconds) throws Exception {
        home.findViewById(R.id.btnMasAbordado).performClick();
        device.pump();
        DriverSteps.tap(device, R.id.lyoutParada);
        assertTrue(device.screenText(), device.screenText().contains("Parada en curso"));
        TextView tiempo = AppHost.latestDialog().findViewById(R.id.lblTiempo);
        for (int i = 0; i < 1000 && seconds(tiempo) < seconds; i++) {
            DriverSteps.elapse("control.Parada");
            Thread.sleep(5);
            device.pump();
        }
        return tiempo;
    }

    /** The stop's "mm:ss" in seconds. */
    private static int seconds(TextView tiempo) {
        String[] ms = tiempo.getText().toString().split(":");
        return Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]);
    }

    /** The stop's "mm:ss" as minutes to one decimal. */
    private static double minutes(TextView tiempo) {
        return Math.round(seconds(tiempo) / 6.0) / 10.0;
    }

    /** The waiting minutes the stand-in holds for the service (getParada.php adding none). */
    private static double stopMinutes(int id) throws Exception {
        return StandIn.post("getParada.php", "idServicio=" + id + "&minutos=0").getDouble("minutos");
    }
}
