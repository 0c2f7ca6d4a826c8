/*
 * A checked exception that carries only a message.
 */
package tw.net.renneno.hongu.general.downloadcenter.error;

public class FileAlreadyExistException extends Exception {
    public FileAlreadyExistException(String message) {
        super(message);
    }
}
