/*
 * Stand-in for libv2ray.CoreCallbackHandler of the Xray core library (AndroidLibXrayLite), as
 * xray/XrayCore implements it: the core calls startup/shutdown when its loop starts and stops, and
 * onEmitStatus with status messages.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String msg);
}
