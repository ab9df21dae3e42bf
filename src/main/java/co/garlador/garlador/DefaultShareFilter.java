package co.garlador.garlador;

/**
 * The filter used when none is given: it accepts every share.
 */
class DefaultShareFilter implements Garlador$ShareFilter {

    DefaultShareFilter(SharingManager sharingManager) {
    }

    @Override
    public boolean accept(Share share) {
        // Accepts every share, whatever its state.
        return true;
    }
}
