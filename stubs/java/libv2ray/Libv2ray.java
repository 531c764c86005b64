/*
 * Stand-in for libv2ray.Libv2ray, the entry point of the Xray core library (AndroidLibXrayLite), with
 * the calls xray/XrayCore makes. It is no proxy engine: see CoreController. The standalone delay
 * probe parses the config and makes a real timed HTTP request to the URL itself.
 */
package libv2ray;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Libv2ray {
    static final int PROBE_TIMEOUT_MS = 5000;

    private static volatile String envPath;

    private Libv2ray() {
    }

    /** Records the core's asset/working directory, which must exist. */
    public static void initCoreEnv(String path, String key) {
        if (path == null || !new File(path).isDirectory()) {
            throw new IllegalArgumentException("core env dir missing: " + path);
        }
        envPath = path;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static String checkVersionX() {
        return "Lib v0 stand-in (no Xray core), env " + envPath;
    }

    /** Delay in ms of a GET of [url] for a config that has a proxy outbound; throws on failure. */
    public static long measureOutboundDelay(String config, String url) throws Exception {
        JSONArray outbounds = parseConfig(config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new IllegalArgumentException("config has no outbound");
        }
        return timedGet(url);
    }

    /** Parses a core config: a JSON object whose inbounds and outbounds, if given, are arrays. */
    static JSONObject parseConfig(String config) throws Exception {
        JSONObject root = new JSONObject(config);
        for (String name : new String[] {"inbounds", "outbounds"}) {
            if (root.has(name)) root.getJSONArray(name);
        }
        return root;
    }

    /** Times a GET of [url] in ms; only a 200 or 204 answer counts, anything else throws. */
    static long timedGet(String url) throws Exception {
        long t0 = System.nanoTime();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        conn.setConnectTimeout(PROBE_TIMEOUT_MS);
        conn.setReadTimeout(PROBE_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(false);
        try {
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try (InputStream s = in) {
                    s.readAllBytes();
                }
            }
            if (code != 200 && code != 204) throw new IllegalStateException("status " + code + " from " + url);
            return (System.nanoTime() - t0) / 1_000_000;
        } finally {
            conn.disconnect();
        }
    }
}
