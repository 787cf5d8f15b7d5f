/*
 * Checks the driver's Historial section for two finished trips, rated 5 and 2. It checks the
 * counts of positive and negative trips, the summed amount, the overall star row, and each trip
 * row's stars, with the later trip listed first. stars counts the lit star images in any view tree
 * so each check can point at a row or at the header.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D8: the history section shows the totals, the rating and the finished trips of the driver. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDriverTest {

    /**
     * Walks the tree depth first and counts each ImageView whose drawable came from start_ico; a
     * view that is neither an ImageView nor a ViewGroup counts 0.
     */
    private static int stars(View view) {
        if (view instanceof ImageView) return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.start_ico ? 1 : 0;
        int n = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) n += stars(((ViewGroup) view).getChildAt(i));
        return n;
    }

    @Test
    public void historyShowsTotalsStarsAndFinishedTrips() throws Exception {
        int unidad = StandIn.driver("hist1", "Carro");
        int id = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=hist1&tipo=2&imei=x&modo=1").getJSONObject("data").getInt("id");
        // finishedTrip returns each trip's amount, so monto is the total the header must show.
        int monto = StandIn.finishedTrip("900", unidad, id, "Calle Primera 1", 5) + StandIn.finishedTrip("900", unidad, id, "Avenida Segunda 2", 2);
        final AppHost device = new AppHost("device-d8");
        device.fix(18.4499, -69.9751);
        final HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "hist1");

        device.menu("Historial");
        final ViewGroup rows = home.findViewById(R.id.lyoutHistorial);
        device.waitFor("the trips", () -> rows.getChildCount() == 2);
        String shown = device.screenText();
        // One trip rated 5 counts as positive and the one rated 2 as negative.
        assertTrue(shown, shown.contains("Positivos\n1\nNegativos\n1\nMonto RD$\n" + monto + "\n"));
        // The header row holding estrella11 must show 4 lit stars for trips rated 5 and 2, whose
        // average is 3.5.
        assertEquals(4, stars((View) home.findViewById(R.id.estrella11).getParent()));
        int i = shown.indexOf("Avenida Segunda 2\nTarifa RD$: \n"), j = shown.indexOf("Calle Primera 1\nTarifa RD$: \n");
        // Avenida Segunda 2 was recorded second but must appear first, and after the start of the
        // screen text.
        assertTrue(shown, 0 < i && i < j);
        assertEquals(2, stars(rows.getChildAt(0)));
        assertEquals(5, stars(rows.getChildAt(1)));
        assertEquals(null, AppHost.latestDialog());
    }
}
