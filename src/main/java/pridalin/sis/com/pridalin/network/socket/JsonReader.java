/*
 * Reads one JSON object at a time from a socket input stream by counting braces outside string
 * values, blocking until the brace that closes the object arrives. Once close() has released the
 * reader, readJson throws IOException.
 */
package pridalin.sis.com.pridalin.network.socket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * <pre>
 * 从服务器端的Socket输入流上读出JSON响应数据包，按大括号配对识别
 * </pre>
 */
public class JsonReader implements Closeable {

    private Reader reader;
    /**
     * Kept between calls; a completed packet brings it back to zero, so the next readJson starts
     * fresh.
     */
    private int braceDepth          = 0;
    private char readChar              = 0x00;


    public JsonReader(InputStream inputStream){
        reader = new InputStreamReader(inputStream);
    }

    @Override
    public synchronized void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader = null;
        }
    }

    private synchronized void checkReaderState() throws IOException {
        if (reader == null) {
            throw new IOException("Reader already closed");
        }
    }

    /**
     * 阻塞读出一个JSON包（不要太大），返回读取到的数据
     */
    public synchronized String readJson() throws IOException {
        checkReaderState();
        StringBuffer jsonBuffer = new StringBuffer();
        // Braces inside a string value, or an escaped quote in it, count for nothing.
        boolean inString = false;
        boolean escaped = false;
        while (reader != null) {
            // Blocks until a character arrives or the stream ends.
            int ch = reader.read();
            // At end of stream the text read so far is returned as it is, possibly empty or an
            // unfinished object.
            if (ch == -1) {
                break;
            }
            if(ch != -1) {
                readChar = (char) ch;
                // Every character is kept, including any whitespace before the first brace.
                jsonBuffer.append(readChar);
                if (inString) {
                    // A quote ends the string unless the character before it escaped it.
                    inString = escaped || readChar != '"';
                    // Example: a backslash sets escaped, so the quote after it keeps inString true
                    // and clears escaped.
                    escaped = !escaped && readChar == '\\';
                } else if (readChar == '"') {
                    inString = true;
                } else if (readChar == '{') {
                    braceDepth++;
                } else if (readChar == '}') {
                    braceDepth--;// TODO: 这里要优化，不能完全的判定为包头数量和包尾数量相等的就识别为一个json
                    // Example: {"a":"}"} reaches depth 1 at the first brace, skips the quoted
                    // brace, and stops at depth 0 on the last one.
                    if (braceDepth == 0) {
                        break;
                    }
                }
            }
            if(jsonBuffer.length() == 0){
                continue;
            }
            jsonBuffer.toString();
        }
        return jsonBuffer.toString();
    }


}
