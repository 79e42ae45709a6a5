/*
 * Sends JSON request text to a server's output stream through a buffered writer, flushing after
 * each write so the request goes out at once. close() releases the writer, after which writeJson
 * throws IOException.
 */
package pridalin.sis.com.pridalin.network.socket;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * <pre>
 * 把JSON请求数据包发送到服务器端
 * </pre>
 */
public class JsonWriter implements Closeable {
    private BufferedWriter bufferedWriter;

    public JsonWriter(OutputStream outputStream) {
        bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
    }

    @Override
    public synchronized void close() {
        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null marks the writer as closed, which checkWriterState turns into an IOException.
            bufferedWriter = null;
        }
    }

    private synchronized void checkWriterState() throws IOException {
        if (bufferedWriter == null) {
            throw new IOException("Writer already closed");
        }
    }

    /**
     * 阻塞写
     */
    public synchronized void writeJson(String jsonString) throws IOException {
        checkWriterState();
        // No separator is added; the reader side finds the end of each object by its braces.
        bufferedWriter.write(jsonString);
        // Without the flush the request could sit in the buffer and never reach the server.
        bufferedWriter.flush();
    }


}
