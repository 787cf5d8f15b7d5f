package com.dratato.tlopezvega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1: a driver signs in with the unit number from Inicio's "Modo taxista". */
@RunWith(RobolectricTestRunner.class)
public class SignInDriverTest {

    @Test
    public void signInStoresTheDriverDownloadsThePhotosAndOpensTheHome() throws Exception {
        int unidad = StandIn.driver("clave77", "Carro");
        AppHost device = new AppHost("device-d1");
        device.fix(18.4499, -69.9751);
        HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "clave77");
        TextView header = ((NavigationView) home.findViewById(R.id.navViewTaxista)).getHeaderView(0)
                .findViewById(R.id.lblUsuarioHeaderTaxista);
        assertEquals("LUIS GOMEZ", header.getText().toString());

        String row = device.row("select unidad, nombre, vehiculo, color, anio, telefono, email, descripcion, placa, pgo_hasta, clasificacion,"
                + " tipo_vehiculo, estado, id_reg, lat is not null and lng is not null and t_update is not null from taxista where activo = 1");
        // 30 * 86400000L is 2,592,000,000 ms, which is 30 days from now; without the L the product
        // would overflow int, whose largest value is 2,147,483,647.
        String paidUntil = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        String id = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=clave77&tipo=2&imei=device-d1&modo=1")
                .getJSONObject("data").getString("id");
        // Apart from pgo_hasta and id_reg, each value follows the sign-up fields that
        // StandIn.driver sends: nombre joins the first and last name, descripcion holds the model
        // and placa the matrícula, and the last 1 is the SQL test on lat, lng and t_update.
        assertEquals(unidad + "|Luis Gomez|Carro|Blanco|2015|8095556789|luis" + unidad + "@correo.com|Corolla|A123456|" + paidUntil
                + "|5|1|1|" + id + "|1", row);

        // The first four bytes of the PNG signature; 0x89 needs the cast because it is above 127.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        for (String photo : new String[]{"perfil/tempImg.png", "carro/tempImgCar.png"}) {
            byte[] bytes = Files.readAllBytes(new File(home.getFilesDir(), photo).toPath());
            assertArrayEquals(photo, png, Arrays.copyOf(bytes, 4));
        }
    }
}
