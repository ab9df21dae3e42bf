/*
 * The link or media strategies, each as GIF or image, named by fetched behaviors.
 */
package co.garlador.garlador;

enum ShareBehavior$Strategy {
    LINK_GIF,
    LINK_IMAGE,
    MEDIA_GIF,
    MEDIA_IMAGE
}
