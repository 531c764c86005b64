/*
 * Stand-in for libv2ray.CoreController of the Xray core library (AndroidLibXrayLite), with the calls
 * xray/XrayCore makes. A plain stand-in for a whole proxy engine: startLoop parses the config (a bad
 * one throws) and the loop then runs until stopLoop, telling the handler at startup and shutdown; it
 * carries no traffic, so its traffic counters stay at zero. measureDelay makes a real timed HTTP
 * request to the URL while the loop runs.
 */
package libv2ray;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final List<String> outboundTags = new ArrayList<>();
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public synchronized void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core loop already running");
        JSONObject root = Libv2ray.parseConfig(config);
        outboundTags.clear();
        JSONArray outbounds = root.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            String tag = outbounds.getJSONObject(i).optString("tag");
            if (!tag.isEmpty()) outboundTags.add(tag);
        }
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "core loop started (tun fd " + tunFd + ")");
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    /** Bytes moved through [tag] in [direct] ("uplink"/"downlink") since the last query. */
    public long queryStats(String tag, String direct) {
        return 0L;
    }

    /** "tag,uplink,N;tag,downlink,M;..." for every outbound of the running config. */
    public synchronized String queryAllOutboundTrafficStats() {
        StringBuilder sb = new StringBuilder();
        if (!running) return "";
        for (String tag : outboundTags) {
            sb.append(tag).append(",uplink,0;").append(tag).append(",downlink,0;");
        }
        return sb.toString();
    }

    /** Delay in ms of a GET of [url] through the running loop; throws when it fails. */
    public long measureDelay(String url) throws Exception {
        if (!running) throw new IllegalStateException("core loop not running");
        return Libv2ray.timedGet(url);
    }
}
