/*
 * Unchecked exception whose message callers show the user as is, for example in the main window's
 * error alert.
 */
package bo.firmadigital.jacobitus.comun;

/**
 * Error with a message meant for the user.
 */
public class JacobitusException extends RuntimeException {

    public JacobitusException(String mensaje) {
        super(mensaje);
    }
}
