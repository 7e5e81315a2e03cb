/*
 * Defines a LitePal row that pairs a message name with a hash string; extending DataSupport gives
 * it save, delete and query support.
 */
package com.torriza.comanloqapilib.model.db;

import org.litepal.crud.DataSupport;

public class HashMessageBean extends DataSupport{
    private String messageName;
    private String messageHash;

    /**
     * LitePal creates the rows it reads through this no-argument constructor, so it has to stay
     * even though it is empty.
     */
    public HashMessageBean() {

    }

    public HashMessageBean(String messageName, String messageHash) {
        this.messageName = messageName;
        this.messageHash = messageHash;
    }

    public String getMessageName() {
        return messageName;
    }

    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    public String getMessageHash() {
        return messageHash;
    }

    public void setMessageHash(String messageHash) {
        this.messageHash = messageHash;
    }

    @Override
    public String toString() {
        // Unlike messageName, the hash is printed without quotes.
        return "HashMessageBean{" +
                "messageName='" + messageName + '\'' +
                ", messageHash=" + messageHash +
                '}';
    }
}
