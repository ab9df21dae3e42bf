package co.garlador.garlador;

final class Clock {

    private Clock() {
    }

    /**
     * Wall-clock time in milliseconds.
     */
    static long now() {
        // The device clock can be changed, so ages computed from it can run backwards or jump.
        return System.currentTimeMillis();
    }
}
