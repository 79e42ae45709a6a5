/*
 * A checked exception that carries only a message and adds no fields.
 */
package pridalin.sis.com.ffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String msg) {
        super(msg);
    }
}
