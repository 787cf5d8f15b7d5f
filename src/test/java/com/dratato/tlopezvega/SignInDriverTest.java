package com.dratato.tlopezvega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import control.EncriptCode;
import modelo.DataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1: a driver signs in with the unit number from Inicio's "Modo taxista". */
@RunWith(RobolectricTestRunner.class)
public class SignInDriverTest {

    /** Inicio -> "Modo taxista" -> unit and password -> "Ingresar" -> the driver's home. */
    static HomePrincipalTaxista signIn(final AppHost device, int unidad, String clave) {
        device.fix(18.4499, -69.9751);
        device.launch(Inicio.class);
        device.tap("Modo taxista");
        LoginActivityTaxista login = device.top();
        ((EditText) login.findViewById(R.id.email)).setText(String.valueOf(unidad));
        ((EditText) login.findViewById(R.id.password)).setText(clave);
        device.tap("Ingresar");
        device.waitFor("the driver's home", () -> device.top() instanceof HomePrincipalTaxista);
        return device.top();
    }

    /** The session a sign-in of that driver left in SQLite some time ago, paid until that day. */
    static void storedSession(AppHost device, int unidad, String clave, String pgoHasta) throws Exception {
        JSONObject data = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=" + clave + "&tipo=2&imei=old&modo=1")
                .getJSONObject("data").put("pgo_hasta", pgoHasta);
        DataBase db = new DataBase(device.app).abrir();
        db.crearTaxista(String.valueOf(unidad), EncriptCode.MD5(clave), data.toString());
        db.cerrar();
    }

    @Test
    public void signInStoresTheDriverDownloadsThePhotosAndOpensTheHome() throws Exception {
        int unidad = StandIn.driver("clave77", "Carro");
        AppHost device = new AppHost("device-d1");
        HomePrincipalTaxista home = signIn(device, unidad, "clave77");
        TextView header = ((NavigationView) home.findViewById(R.id.navViewTaxista)).getHeaderView(0)
                .findViewById(R.id.lblUsuarioHeaderTaxista);
        assertEquals("LUIS GOMEZ", header.getText().toString());

        Map<String, String> row = device.row("select * from taxista where activo = 1");
        String paidUntil = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        assertEquals(String.valueOf(unidad), row.get("unidad"));
        assertEquals("Luis Gomez|Carro|Blanco|2015|8095556789|luis" + unidad + "@correo.com|Corolla|A123456|" + paidUntil + "|5|1|1",
                String.join("|", row.get("nombre"), row.get("vehiculo"), row.get("color"), row.get("anio"), row.get("telefono"),
                        row.get("email"), row.get("descripcion"), row.get("placa"), row.get("pgo_hasta"), row.get("clasificacion"),
                        row.get("tipo_vehiculo"), row.get("estado")));
        assertEquals(StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=clave77&tipo=2&imei=device-d1&modo=1")
                .getJSONObject("data").getString("id"), row.get("id_reg"));
        assertTrue(row.get("lat") != null && row.get("lng") != null && row.get("t_update") != null);

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        for (String photo : new String[]{"perfil/tempImg.png", "carro/tempImgCar.png"}) {
            byte[] bytes = Files.readAllBytes(new File(home.getFilesDir(), photo).toPath());
            assertArrayEquals(photo, png, Arrays.copyOf(bytes, 4));
        }
    }
}
