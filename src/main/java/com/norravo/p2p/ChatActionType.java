package com.norravo.p2p;

/**
 * Action strings carried in chat signaling messages; both peers must use the same values.
 */
class ChatActionType {
    // Inviting a user to chat
    static final String INVITATION = "chat-invitation";

    // Accepting the invitation to chat
    static final String ACCEPT = "chat-accepted";

    // Stop the chat
    static final String STOP = "chat-closed";

    // Denying the invitation
    static final String DENY ="chat-denied";

    // Negotiation request
    static final String NEGOTIATION_NEEDED = "chat-negotiation-needed";

    // Negotiation accept
    static final String NEGOTIATION_ACCEPTED = "chat-negotiation-accepted";

    // Signaling message
    static final String SIGNAL = "chat-signal";

    // Advertise message with stream type
    static final String STREAM_TYPE = "stream-type";
}
