package co.garlador.garlador;

/**
 * The size of the frame last decoded into it.
 */
class Frame {

    /**
     * Updated on each successful decode; a failed decode leaves the last size in place.
     */
    int width;
    int height;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
