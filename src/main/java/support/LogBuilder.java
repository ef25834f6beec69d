/*
 * Collects a label and the appended values in one StringBuilder. Each append returns the same
 * builder so calls can be chained, for example start("n=").append(3) gives "n=3".
 */
package support;

/**
 * Builds a log line from a label and appended values.
 */
public class LogBuilder {

    private final StringBuilder text;

    private LogBuilder(String label) {
        this.text = new StringBuilder(label);
    }

    public static LogBuilder start(String label) {
        return new LogBuilder(label);
    }

    public LogBuilder append(String value) {
        text.append(value);
        return this;
    }

    public LogBuilder append(long value) {
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
