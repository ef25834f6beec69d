/*
 * Unencrypted message that passes its fields straight to the base constructor.
 */
package miteno.message;

public class SimpleMessage extends MitenoMessage {
    public SimpleMessage(String content, String iv, MessageTarget target, String mac, String type) {
        super(content, iv, target, mac, type);
    }
}
