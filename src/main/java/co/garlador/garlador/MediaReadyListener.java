/*
 * Receives an encoded media file together with the share it was made for.
 */
package co.garlador.garlador;

import java.io.File;

interface MediaReadyListener {

    void onMediaReady(File file, Share share);
}
