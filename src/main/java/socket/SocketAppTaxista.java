/*
 * Keeps a separate shared socket.io connection built like SocketApp's. The user array is held in a
 * static field, so setTipoUsuario changes what later connect events send. After each registration
 * it tells the driver home screen that the connection is up.
 */
package socket;

import com.dratato.tlopezvega.HomePrincipalTaxista;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class SocketAppTaxista {
    private static SocketAppTaxista instanacia;
    private static Socket socket_2;
    private static JSONObject usuarioSocket;
    private static String[] tipoUsuario;

    private SocketAppTaxista() {
    }

    public static SocketAppTaxista getInstanacia(final String[] usuario) {
        if (instanacia == null) {
            instanacia = new SocketAppTaxista();
            // Stored in a field rather than captured, so the listener reads whatever array is
            // current when a connect event fires.
            tipoUsuario = usuario;
            try {
                socket_2 = IO.socket(AccesoSocket.getUrl() + ":" + AccesoSocket.getPort());
            } catch (Exception e) {
            }

            socket_2.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    usuarioSocket = new JSONObject();

                    try {
                        usuarioSocket.put("idr", tipoUsuario[0]);
                        usuarioSocket.put("tpo", tipoUsuario[1]);
                        usuarioSocket.put("idSt", socket_2.id());
                        usuarioSocket.put("lng", tipoUsuario[2]);
                        usuarioSocket.put("lat", tipoUsuario[3]);
                        // Index 4 is sent here, so all six entries 0–5 must exist; a shorter array
                        // throws, the exception is swallowed, and nothing is emitted.
                        usuarioSocket.put("uni", tipoUsuario[4]);
                        usuarioSocket.put("imei", tipoUsuario[5]);

                        socket_2.emit("usrTipo", usuarioSocket);
                    } catch (Exception ignored) {
                    }
                    try {
                        // The screen is notified only when it exists; its errors are ignored so
                        // they cannot affect the emit above.
                        if (HomePrincipalTaxista.getHomePrincipal() != null) {
                            HomePrincipalTaxista.puntoDeConexion(true);
                        }
                    } catch (Exception ignored) {
                    }

                }
            });

            socket_2.connect();
        }
        return instanacia;
    }

    public static Socket getSocket() {
        return socket_2;
    }

    /**
     * Takes effect on the next connect event only; a registration already emitted is not sent
     * again.
     */
    public static void setTipoUsuario(String[] tipoUsuario) {
        SocketAppTaxista.tipoUsuario = tipoUsuario;
    }

    public static void setInstanacia() {
        instanacia = null;
        socket_2 = null;
    }
}
