/*
 * Stand-in for the vendor's portal, on localhost: keeps firmware files in a folder by hardware and
 * version, answers the firmware check by comparing versions, serves the files, issues update
 * strings and takes salt uploads (hash checked). Starting it sets the portal.url setting to it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Portal implements AutoCloseable {
    /** Firmware files as folder/hardware/version.bin. */
    public final Path folder;
    /** The salts the portal took. */
    public final List<String> salts = new ArrayList<>();
    /** How many firmware checks the portal answered (counted once the answer is sent). */
    public volatile int checks = 0;
    /** The key the app signs its salt uploads with (the SDK's project salt). */
    public String projectSalt = "";
    public final String url;
    private final HttpServer server;

    public Portal() throws IOException {
        folder = Files.createTempDirectory("portal");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/reseller-api.php", this::api);
        server.createContext("/files/updates/", this::file);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The property points at this server until close() clears it.
        System.setProperty("portal.url", url);
    }

    public void addFirmware(String hardware, String version, byte[] image) throws IOException {
        Files.createDirectories(folder.resolve(hardware));
        Files.write(folder.resolve(hardware).resolve(version + ".bin"), image);
    }

    /** The app's P-256 public key, to which the portal encrypts update strings. */
    private static final String APP_KEY_X = "56029e03c0975ae8aabd782116867dca2a3b404a42ffb2965257c1ae8fb99722";
    private static final String APP_KEY_Y = "9e5f6ef1a0d39b5fefdc496e1389fd4fd13c41f3bcf166d54643fd166548ef53";

    /**
     * Serves the image under path and issues the signed, encrypted update string for the device:
     * signature.length.ephemeral public key.ciphertext, in hex but the length; the plain text is
     * "U|1|address|mcu|size|checksum|path" (type 1 is the update over Bluetooth, checksum 0xff
     * plus every byte), signed with the first 16 bytes of its SHA-256 and AES-256/CBC encrypted
     * under the ECDH secret of an ephemeral key and the app's key.
     */
    public String updateString(String address, String path, byte[] image, int mcu) throws Exception {
        Path file = folder.resolve(path.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, image);
        long checksum = 0xff;
        for (byte b : image)
            checksum += b & 0xff;
        byte[] plain = ("U|1|" + address + "|" + mcu + "|" + image.length + "|" + checksum + "|" + path).getBytes(StandardCharsets.UTF_8);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ephemeral = generator.generateKeyPair();
        ECPublicKey own = (ECPublicKey) ephemeral.getPublic();
        PublicKey app = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(APP_KEY_X, 16), new BigInteger(APP_KEY_Y, 16)), own.getParams()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(app, true);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(agreement.generateSecret(), "AES"), new IvParameterSpec(new byte[16]));

        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(unsigned32(own.getW().getAffineX()), 0, point, 1, 32);
        System.arraycopy(unsigned32(own.getW().getAffineY()), 0, point, 33, 32);
        byte[] signature = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(plain), 16);
        return hex(signature) + "." + plain.length + "." + hex(point) + "." + hex(aes.doFinal(plain));
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("portal.url");
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        // Pairs without '=' are dropped, and a form with no req_id gets res_code 1.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String answer;
        switch (form.getOrDefault("req_id", "")) {
            case "301":
                answer = check(form.getOrDefault("hardware_version", ""), form.getOrDefault("firmware_version", ""));
                break;
            case "601":
                String salt = form.getOrDefault("bt_registration_update", "");
                if (hmacSha256(salt + form.get("req_random"), projectSalt).equals(form.get("req_hash"))) {
                    salts.add(salt);
                    answer = "{\"res_code\":0}";
                } else {
                    answer = "{\"res_code\":3,\"res_code_text\":\"Hash mismatch.\"}";
                }
                break;
            default:
                answer = "{\"res_code\":1}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        // The count goes up only after the answer is sent, so a check that the count has risen
        // also finds the answer already sent.
        if (form.getOrDefault("req_id", "").equals("301"))
            checks++;
    }

    private String check(String hardware, String firmware) throws IOException {
        String newest = null;
        Path dir = folder.resolve(hardware);
        if (!hardware.isEmpty() && Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String version = file.getFileName().toString().replace(".bin", "");
                    // The highest file version above the reported one wins, e.g. a reported
                    // "1.6.0" with files 1.7.0.bin and 1.8.0.bin gives 1.8.0; an unknown or empty
                    // hardware finds no update.
                    if (compare(version, firmware) > 0 && (newest == null || compare(version, newest) > 0))
                        newest = version;
                }
            }
        }
        if (newest == null)
            return "{\"res_code\":0,\"update_available\":false}";
        return "{\"res_code\":0,\"update_available\":true,\"update_url\":\"/" + hardware + "/" + newest + ".bin\",\"update_version\":\"" + newest + "\"}";
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0, so "1.8" equals "1.8.0", and an empty part of the reported
            // version also counts as 0, so any file above 0 is offered; an empty part in a file
            // name would throw instead.
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/updates/".length())).normalize();
        // A path that normalizes to outside the folder, e.g. with "..", gets 404 like a missing
        // file.
        if (file.startsWith(folder) && Files.isRegularFile(file))
            send(exchange, 200, Files.readAllBytes(file));
        else
            send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells the JDK server that no body follows.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    static String hmacSha256(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            // an empty key is the same to HMAC as one zero byte (keys are padded with zeros)
            mac.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
