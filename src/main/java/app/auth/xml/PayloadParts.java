package app.auth.xml;

/**
 * The type Payload parts.
 */
public class PayloadParts {

    /**
     * The Head.
     */
    private byte[] head;
    /**
     * The Body.
     */
    private byte[] body;
    /**
     * The Tail.
     */
    private byte[] tail;

    /**
     * Gets head.
     *
     * @return the head
     */
    public byte[] getHead() {
        // Returns the stored array itself, not a copy, so changes made through it reach this
        // object; the setters likewise keep the caller's array.
        return this.head;
    }

    /**
     * Gets tail.
     *
     * @return the tail
     */
    public byte[] getTail() {
        return this.tail;
    }

    /**
     * Sets body.
     *
     * @param body the body
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Sets head.
     *
     * @param head the head
     */
    public void setHead(byte[] head) {
        this.head = head;
    }

    /**
     * Sets tail.
     *
     * @param tail the tail
     */
    public void setTail(byte[] tail) {
        this.tail = tail;
    }

}
