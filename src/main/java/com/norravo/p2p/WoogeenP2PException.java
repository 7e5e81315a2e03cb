package com.norravo.p2p;

import com.norravo.base.WoogeenException;

/**
 * Exception thrown by P2P API.
 *
 */
public class WoogeenP2PException extends WoogeenException {
    private Code code;

    /**
     * Constructor.
     *
     * @param message Error message.
     * @param code Error code
     */
    public WoogeenP2PException(String message, Code code) {
        super(message);
        this.code = code;
    }

    /**
     * Constructor.
     *
     * @param code Error code
     */
    public WoogeenP2PException(Code code) {
        // The message is the enum constant name, so getMessage() returns e.g.
        // "P2P_CONN_AUTH_FAILED".
        super(code.toString());
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    /**
     * Error Code.
     */
    public enum Code {
        /** Socket.IO reports connect to signaling failed.*/
        P2P_CONN_SERVER_UNKNOWN(2100),
        /** The signaling server doesn't support P2P.*/
        P2P_CONN_SERVER_NOT_SUPPORTED(2103),
        /** The P2P client is not initialized.*/
        P2P_CONN_CLIENT_NOT_INITIALIZED(2111),
        /** Authentication failed.*/
        P2P_CONN_AUTH_FAILED(2121),

        /** The target user cannot be found.*/
        P2P_MESSAGING_TARGET_UNREACHABLE(2201),

        /** The invocation is invalid under the client's current state.*/
        P2P_CLIENT_INVALID_STATE(2403),

        /** Unknown error */
        P2P_CODE_UNKNOWN(9999);


        private final int value;

        /**
         * Each constant carries a numeric code that valueOf(int) maps back; adding a constant
         * needs a matching case there too.
         */
        Code(int value) {
            this.value = value;
        }

        /**
         * Get enumerated value.
         * @param value Integer value.
         * @return Enum value
         */
        public static Code valueOf(int value) {
            // Any number without a case, including 9999 itself, maps to P2P_CODE_UNKNOWN, so
            // unknown server codes still give a usable enum.
            switch (value) {
                case 2100:
                    return P2P_CONN_SERVER_UNKNOWN;
                case 2103:
                    return P2P_CONN_SERVER_NOT_SUPPORTED;
                case 2111:
                    return P2P_CONN_CLIENT_NOT_INITIALIZED;
                case 2121:
                    return P2P_CONN_AUTH_FAILED;

                case 2201:
                    return P2P_MESSAGING_TARGET_UNREACHABLE;

                case 2403:
                    return P2P_CLIENT_INVALID_STATE;

                default:
                    return P2P_CODE_UNKNOWN;
            }
        }

        /**
         * Get integer value.
         * @return Integer value.
         */
        public int getValue() {
            return value;
        }
    }
}
