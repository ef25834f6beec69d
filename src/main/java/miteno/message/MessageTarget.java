package miteno.message;

/**
 * Wrapper class for message targeting value.
 *
 * The value can be either a transId or a uuid
 */
public class MessageTarget {
    private final boolean transId;
    private final String value;

    /**
     * Private so that a target is only made through the two factories, which fix which kind the
     * value is.
     */
    private MessageTarget(boolean transId, String value) {
        this.transId = transId;
        this.value = value;
    }

    /**
     * Create instance with the given transId
     */
    public static MessageTarget forTransId(String transId) {
        return new MessageTarget(true, transId);
    }

    /**
     * Create instance with the given uuid
     */
    public static MessageTarget forUuid(String uuid) {
        return new MessageTarget(false, uuid);
    }

    /**
     * Get the target value
     */
    public String getValue() {
        return value;
    }

    /**
     * Does this instance have a transId as its value?
     */
    public boolean isTransId() {
        return transId;
    }
}
