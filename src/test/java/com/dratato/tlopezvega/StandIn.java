package com.dratato.tlopezvega;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * What a test does on the stand-in servers (stubs/server) besides the app under test: accounts
 * made through the backend's sign-up, and other devices (a driver, a passenger, the operator)
 * played with a Socket.IO client.
 */
public final class StandIn {
    public static final String APP = "http://servicio.example/base/app/";
    private static int counter;

    /** A name no earlier run of the stand-in has seen. */
    public static String unique(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36) + (counter++);
    }

    public static JSONObject post(String endpoint, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(APP + endpoint).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** The text a GET of that address answers. */
    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** When the stand-in's log of its current run (stubs/run/server.log) got a line with all those parts, or null. */
    public static Instant logged(String... parts) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("stubs/run/server.log"));
        for (int i = lines.size() - 1; i >= 0 && !lines.get(i).startsWith("=== "); i--) {
            boolean all = true;
            for (String part : parts) all &= lines.get(i).contains(part);
            if (all) return Instant.parse(lines.get(i).substring(0, lines.get(i).indexOf(' ')));
        }
        return null;
    }

    /** Signs a passenger up; returns the e-mail that signs in. */
    public static String passenger(String password) throws Exception {
        String email = unique("p") + "@correo.com";
        JSONObject answer = post("registro_cliente.php", "usuario=" + email + "&nombre=Ana&apellido=Perez&telefono=8095551234&email="
                + email + "&clave=" + URLEncoder.encode(password, "UTF-8"));
        if (answer.getInt("resp") != 1) throw new AssertionError(answer.toString());
        return email;
    }

    /** Signs a driver up with a unit number; returns the unit. */
    public static int driver(String password, String vehiculo) throws Exception {
        int unidad = (int) (System.nanoTime() % 900000) + 100000 + counter++;
        JSONObject answer = post("registro_taxista.php", "unidad=" + unidad + "&nombre=Luis&apellido=Gomez&telefono=8095556789"
                + "&email=luis" + unidad + "@correo.com&clave=" + password + "&matricula=A123456&modelo=Corolla&color=Blanco&anio=2015&vehiculo="
                + vehiculo);
        if (answer.getInt("resp") != 1) throw new AssertionError(answer.toString());
        return unidad;
    }

    /** A trip of that driver for that passenger, played on the dispatch stand-in from the request to the rating; returns its fare. */
    public static int finishedTrip(String passengerId, int unidad, int idTax, String direccion, int rating) throws Exception {
        Device passenger = new Device("solicitudN", "fnsercx");
        Device driver = new Device("solicitudN");
        try {
            passenger.say("solicitudN", new JSONObject().put("accion", "solicitud").put("usuario_id", passengerId).put("direccion", direccion)
                    .put("sector", "Zona Colonial").put("ref", "").put("lat", "18.4725").put("lng", "-69.8837").put("latDestino", "0.0")
                    .put("lngDestino", "0.0").put("imei", "pax-" + unidad).put("tipoVeh", "1").put("cant_mini", "1"));
            int id = passenger.next("solicitudN").getInt("id_solicitud");
            driver.say("solicitudN", new JSONObject().put("accion", "verificarSolicitud").put("servicio", id).put("imeiTax", "taxi-" + unidad)
                    .put("taxi", unidad).put("lat", 18.47).put("lng", -69.88).put("idTax", idTax));
            JSONObject granted = driver.next("solicitudN");
            if (granted.getInt("resultado") != 1) throw new AssertionError(granted.toString());
            driver.say("fnsercx", new JSONObject().put("servicio", id).put("taxi", unidad).put("lat", 18.48).put("lng", -69.89).put("idTax", idTax));
            int tarifa = passenger.next("fnsercx").getInt("tarifa");
            passenger.say("srkng", new JSONObject().put("idserv", id).put("cnf", rating));
            return tarifa;
        } finally {
            passenger.close();
            driver.close();
        }
    }

    /** Another device on the dispatch server: every event it hears is queued as (event, JSON text). */
    public static final class Device {
        public final Socket socket;
        private final BlockingQueue<String[]> heard = new LinkedBlockingQueue<>();

        public Device(String... events) throws Exception {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket("http://taxi-server.example:8011", options);
            for (final String event : events) {
                socket.on(event, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        heard.add(new String[]{event, String.valueOf(args[0])});
                    }
                });
            }
            final BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
            socket.once(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    connected.add(true);
                }
            });
            socket.connect();
            if (connected.poll(20, TimeUnit.SECONDS) == null) throw new AssertionError("no connection to the dispatch stand-in");
        }

        public Device say(String event, JSONObject payload) {
            socket.emit(event, payload);
            return this;
        }

        /** The next message of that event (others heard meanwhile are dropped). */
        public JSONObject next(String event) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                String[] message = heard.poll(100, TimeUnit.MILLISECONDS);
                if (message != null && message[0].equals(event)) return new JSONObject(message[1]);
            }
            throw new AssertionError("nothing heard on " + event);
        }

        public void close() {
            socket.disconnect();
            socket.close();
        }
    }
}
