/*
 * Stand-in for the maker's firmware server (/photoServer/apiv2/): getFirmware describes the newest
 * relay board firmware of a type (typeId 2) in the fields FirmwareInfo maps, and downloadFirmware serves
 * its image, named so that the board learns the version it installs. The newest firmware is one
 * patch above the version boards leave the factory with (RelayBoard.FACTORY_VERSION).
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class FirmwareApi implements HttpHandler {

    static final String PATH = "/photoServer/apiv2/";
    static final String TYPE_ID = "2";

    private final String version;
    /** "RELAYS_1.6.11.bin": the version sits at [7,13), where the app reads it. */
    private final String fileName;
    private final byte[] image;
    private final String createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    FirmwareApi() {
        int[] v = RelayBoard.FACTORY_VERSION;
        version = v[0] + "." + v[1] + "." + (v[2] + 1);
        fileName = "RELAYS_" + version + ".bin";
        image = makeImage(version);
    }

    /** A firmware image: a header naming board and version, then 60 KiB of code bytes. */
    private static byte[] makeImage(String version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = ("relay board firmware " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        int x = version.hashCode();
        for (int i = 0; i < 60 * 1024; i++) {
            x = x * 1103515245 + 12345;
            out.write(x >>> 24);
        }
        return out.toByteArray();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> q = StandinServer.query(ex);
        boolean known = TYPE_ID.equals(q.get("typeId"));
        if (name.equals("getFirmware")) {
            JsonObject o = new JsonObject();
            if (!known) {
                o.addProperty("status", "false");
                o.addProperty("msg", "no firmware of this type");
            } else {
                JsonObject r = new JsonObject();
                r.addProperty("create_date", createDate);
                r.addProperty("file_name", fileName);
                r.addProperty("file_path", "/photoServer/firmware/" + fileName);
                r.addProperty("file_size", image.length);
                r.addProperty("file_suffix", "bin");
                r.addProperty("firmware_id", version);
                r.addProperty("is_new", "1");
                r.addProperty("remark", "16路继电器 " + version);
                r.addProperty("type_id", TYPE_ID);
                o.addProperty("status", "true");
                o.add("result", r);
            }
            StandinServer.send(ex, 200, o.toString());
        } else if (name.equals("downloadFirmware") && known) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            ex.sendResponseHeaders(200, image.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(image);
            }
        } else {
            StandinServer.send(ex, 404, "{\"status\":\"false\",\"msg\":\"not found\"}");
        }
    }
}
