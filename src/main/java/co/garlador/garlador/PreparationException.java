/*
 * A checked exception that carries only a message.
 */
package co.garlador.garlador;

class PreparationException extends Exception {

    PreparationException(String message) {
        super(message);
    }
}
