package jp.co.eldeto.digi_biz.im_jpy_runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lines of a child process's stream into a list while the child runs.
 */
public class InputStreamThread extends Thread {

    private final BufferedReader reader;
    private final List<String> stringList = new ArrayList<String>();

    public InputStreamThread(InputStream inputStream) {
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    @Override
    public void run() {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                stringList.add(line);
            }
        } catch (IOException e) {
            // A read error ends the thread; the lines read so far stay.
        }
    }

    /**
     * Waits until the whole stream has been read, then returns its lines.
     */
    public List<String> getStringList() throws InterruptedException {
        join();
        return stringList;
    }
}
