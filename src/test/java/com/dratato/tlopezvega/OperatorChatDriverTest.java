package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D9: the driver chats with the operator (played with a Socket.IO client); reopening the chat shows the history. */
@RunWith(RobolectricTestRunner.class)
public class OperatorChatDriverTest {

    @Test
    public void messagesGoToTheOperatorAndRepliesAreStoredAndShown() throws Exception {
        int unidad = StandIn.driver("chat1", "Carro");
        final AppHost device = new AppHost("device-d9c");
        HomePrincipalTaxista home = SignInDriverTest.signIn(device, unidad, "chat1");
        StandIn.Device operator = new StandIn.Device("chtxt");
        operator.say("usrTipo", new JSONObject().put("idr", "0").put("tpo", "3").put("imei", "operador"));
        device.waitFor("the driver on the dispatch server", () -> StandIn.logged("usrTipo", "\"imei\":\"device-d9c\"") != null);

        device.menu("Operador");
        device.tap("Chat");
        ((EditText) home.findViewById(R.id.txtEnviar)).setText("Voy para la base");
        home.findViewById(R.id.imgBntEnviarChat).performClick();
        device.pump();
        JSONObject heard = operator.next("chtxt");
        assertEquals("Voy para la base|3|" + unidad, heard.getString("msj") + "|" + heard.getInt("tipo") + "|" + heard.getInt("unidad"));

        operator.say("chtxt", new JSONObject().put("unidad", unidad).put("msj", "Entendido").put("hora", "10:15 AM"));
        device.waitFor("the reply on the screen", () -> device.screenText().contains("Entendido\n10:15 AM"));
        assertEquals("4|10:15 AM", String.join("|", device.row("select tipo, hora from chat_ope where msj = 'Entendido'").values()));
        operator.close();

        device.menu("Perfil");
        device.menu("Operador");
        device.tap("Chat");
        String shown = device.screenText();
        assertTrue(shown, shown.indexOf("Voy para la base\n") < shown.indexOf("Entendido\n10:15 AM") && shown.contains("Voy para la base\n"));
    }
}
