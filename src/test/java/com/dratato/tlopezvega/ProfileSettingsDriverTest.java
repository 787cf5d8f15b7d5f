package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** D7: the profile section shows the driver and the photos (drawn natively); the settings toggles persist in tb_config. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsDriverTest {

    @Test
    public void profileShowsTheDriverAndTogglesPersist() throws Exception {
        int unidad = StandIn.driver("perfil1", "Minibus");
        AppHost device = new AppHost("device-d7");
        device.fix(18.4499, -69.9751);
        HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "perfil1");

        device.menu("Perfil");
        // The expected paid-until date is thirty days ahead (30 × 86400000 ms), shown as
        // dd/MM/yyyy.
        String paidUntil = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        int[] ids = {R.id.txtUnidad, R.id.txtNombre, R.id.txtTipo, R.id.txtVehiculo, R.id.txtColor, R.id.txtAnio, R.id.txtFecha};
        StringBuilder shown = new StringBuilder();
        // The texts are joined with '|' so that one assert compares all seven and shows any
        // mismatch in place.
        for (int id : ids) shown.append(((TextView) home.findViewById(id)).getText()).append('|');
        assertEquals(unidad + "|Luis Gomez|Minibus|Minibus|Blanco|2015|" + paidUntil + "|", shown.toString());
        int[] colours = {Color.rgb(70, 110, 160), Color.rgb(245, 190, 30)}; // the stand-in's photo and car placeholders
        for (int i = 0; i < 2; i++) {
            // The inline id array pairs imgFoto with colours[0] and imgCarro with colours[1].
            Bitmap photo = ((BitmapDrawable) ((ImageView) home.findViewById(new int[]{R.id.imgFoto, R.id.imgCarro}[i])).getDrawable()).getBitmap();
            // Both bitmaps are 96 pixels wide; pixel 48,48 is their centre.
            assertEquals(96 + "|" + colours[i], photo.getWidth() + "|" + photo.getPixel(48, 48));
        }

        device.menu("Configuración");
        // Tapping a "sí" label turns that setting off; vibrar is left on, which gives "0|1|0" in
        // the order sonido, vibrar, despertador.
        device.tap("Sonido: sí");
        device.tap("Encender pantalla: sí");
        assertEquals("0|1|0", device.row("select sonido, vibrar, despertador from tb_config"));
        // Going to Inicio and back makes the section read the toggles again instead of keeping
        // their on-screen state.
        device.menu("Inicio");
        device.menu("Configuración");
        assertFalse(((ToggleButton) home.findViewById(R.id.tgBtnSonido)).isChecked());
        assertTrue(((ToggleButton) home.findViewById(R.id.tgBtnVibrar)).isChecked());
        assertFalse(((ToggleButton) home.findViewById(R.id.tgBtnDespetador)).isChecked());
    }
}
