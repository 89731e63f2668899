/* Stands in for the monitoring hardware that reports a device's readings to the vendor's server. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Posts one reading of a device (dtime = now on the server) to the stand-in's /device/report. */
public class DeviceStandIn {

    /** Reports one reading to the stand-in at serverRoot ("http://127.0.0.1:PORT/"); returns its JSON answer. */
    public static String report(String serverRoot, String did, String dvoltage, String dresistance, String drange, String dtem)
            throws IOException {
        String form = "did=" + enc(did) + "&dvoltage=" + enc(dvoltage) + "&dresistance=" + enc(dresistance)
                + "&drange=" + enc(drange) + "&dtem=" + enc(dtem);
        String root = serverRoot.endsWith("/") ? serverRoot : serverRoot + "/";
        HttpURLConnection c = (HttpURLConnection) URI.create(root + "device/report").toURL().openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Usage: DeviceStandIn SERVER_ROOT DID VOLTAGE RESISTANCE RANGE TEMPERATURE */
    public static void main(String[] args) throws IOException {
        if (args.length < 6) {
            System.err.println("usage: DeviceStandIn SERVER_ROOT DID VOLTAGE RESISTANCE RANGE TEMPERATURE");
            System.exit(2);
        }
        System.out.println(report(args[0], args[1], args[2], args[3], args[4], args[5]));
    }
}
