package com.dratato.tlopezvega;

import static org.junit.Assert.assertTrue;

import control.EncriptCode;
import modelo.DataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class: storing a driver leaves DataBase's statics changed for the rest of the JVM. */
@RunWith(RobolectricTestRunner.class)
public class StoredDriverSessionTest {

    @Test
    public void theAppStartedWithAStoredDriverSessionOpensTheDriverHome() throws Exception {
        int unidad = StandIn.driver("clave9", "Carro");
        JSONObject answer = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=clave9&tipo=2&imei=device-stored-driver&modo=1");
        AppHost device = new AppHost("device-stored-driver");
        DataBase db = new DataBase(device.app).abrir();
        db.crearTaxista(String.valueOf(unidad), EncriptCode.MD5("clave9"), answer.getJSONObject("data").toString());
        db.cerrar();

        device.launch(Inicio.class);
        assertTrue(device.top() instanceof HomePrincipalTaxista);
    }
}
