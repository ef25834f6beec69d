/*
 * Two authentication methods, sim and app, each exposing its lowercase code only within the
 * package.
 */
package fi.cyravan.alaudacore.api;

public enum AuthnMethod {

    SIM("sim"),
    APP("app")

    ;

    private final String method;

    AuthnMethod(String method) {
        this.method = method;
    }

    protected String getMethod() {
        return this.method;
    }

}
