/*
 * A checked exception that carries only a message.
 */
package tw.net.renneno.hongu.general.downloadcenter.error;

public class NoMemoryException extends Exception {
    public NoMemoryException(String message) {
        super(message);
    }
}
