/*
 * Extra event fields; both stay null until they are set.
 */
package co.garlador.garlador;

class AnalyticsEvent$Properties {

    String channel;
    String appVersion;
}
