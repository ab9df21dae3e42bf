package co.garlador.garlador;

/**
 * The pixel sampling the native capture stores frames with.
 */
enum PixelFormat {
    J420("j420");

    /**
     * The lower-case form; the constant's name() stays "J420".
     */
    final String name;

    PixelFormat(String name) {
        this.name = name;
    }
}
