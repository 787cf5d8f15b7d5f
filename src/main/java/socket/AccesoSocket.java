/*
 * Server address and port; both socket classes connect to them joined as "url:port".
 */
package socket;

public class AccesoSocket {
    private static final String url = "http://taxi-server.example";
    private static final int port = 8011;

    public static String getUrl() {
        return url;
    }

    public static int getPort() {
        return port;
    }

}
