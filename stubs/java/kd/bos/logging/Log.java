// Stand-in for the host platform: a log that writes to stderr.
package kd.bos.logging;

public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO  " + name + " - " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(Throwable t) {
        error(String.valueOf(t), t);
    }

    public void error(String message, Throwable t) {
        error(message);
        t.printStackTrace();
    }
}
