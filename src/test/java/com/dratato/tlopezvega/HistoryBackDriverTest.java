package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D8's Back: pressed while the history loads, it closes the loading dialog and the answer is dropped. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBackDriverTest {

    @Test
    public void backWhileLoadingCancelsTheHistory() throws Exception {
        int unidad = StandIn.driver("hist2", "Carro");
        int id = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=hist2&tipo=2&imei=x&modo=1").getJSONObject("data").getInt("id");
        StandIn.finishedTrip("900", unidad, id, "Calle Tercera 3", 4);
        final AppHost device = new AppHost("device-d8b");
        device.fix(18.4499, -69.9751);
        final HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "hist2");

        final CountDownLatch slowNetwork = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowNetwork.await(); // the app's tasks run one after another: the history waits behind this
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        device.menu("Historial");
        assertTrue(device.screenText().contains("Cargando..."));
        TextView positivos = home.findViewById(R.id.lblPositivos);
        device.back();
        assertNull(AppHost.latestDialog());
        assertNull(home.findViewById(R.id.lblPositivos)); // back on the map

        slowNetwork.countDown();
        device.settle(); // the history task ran
        assertEquals("0", positivos.getText().toString());
    }
}
