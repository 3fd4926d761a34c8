/*
 * Packs four small fields into one integer error code and renders it as uppercase hex. The nested
 * builder fills a private draft object through byte or enum setters. build then copies the draft
 * into a new instance through a constructor that checks each field's range. Every built code
 * therefore has reserved, type and ssl error within 0 to 15 and errno within 0 to 255.
 */
package com.galsario.remote.tracking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 32 bits
 * <pre>
 *                                              |reserved|type |   errno   |ssl err|
 * </pre>
 */
public class TrackingErrorCode {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Tracking");

    public enum ErrorType {
        TYPE_UNKNOWN(0),
        TYPE_RELAY_NOT_READY(1),
        TYPE_RELAY_BUSY(2),
        TYPE_SOCKET_TIMEOUT(3), //socket timeout.
        TYPE_SOCKET_EOF(4),
        TYPE_BAD_PROTOCOL(5),
        TYPE_SOCKET_SSL_UNRECOVERABLE(6),
        TYPE_SOCKET_UNREACH(7),
        /**
         * Max value.
         */
        TYPE_MAX(15);

        private final int value;

        ErrorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private int reserved;
    //type : 4bits
    private int type;
    //errno : 8bits 0~255
    private int errno;
    //ssl err : 4bits
    private int sslErr;

    private TrackingErrorCode() {
    }

    /**
     * Validate the value.
     * @param errorCode The built error code.
     * @throws IllegalArgumentException If any filed in the object are assigned an invalid value
     */
    private TrackingErrorCode(TrackingErrorCode errorCode) throws IllegalArgumentException {
        // Byte setters store 0 to 255 through toUnsigned, so errno always passes and the other
        // three fields fail above 15; for example, setType((byte) 20) makes build throw.
        Integer MAX = 0x0f;
        reserved = errorCode.reserved;
        if (reserved > MAX) {
            LOG.warn("reserved:{}, max:{}", reserved, MAX);
            throw new IllegalArgumentException("Bad reserved filed");
        }
        type = errorCode.type;
        if (type > MAX) {
            LOG.warn("type:{}, max:{}", type, MAX);
            throw new IllegalArgumentException("Bad type filed");
        }
        this.errno = errorCode.errno;
        Integer ERRNO_MAX = 0xff;
        if (this.errno > ERRNO_MAX) {
            LOG.warn("errno:{}, max:{}", errno, ERRNO_MAX);
            throw new IllegalArgumentException("Bad errno filed");
        }
        this.sslErr = errorCode.sslErr;
        if (sslErr > MAX) {
            LOG.warn("sslErr:{}, max:{}", sslErr, MAX);
            throw new IllegalArgumentException("Bad sslErr filed");
        }
    }

    private int pack() {
        // Bit layout: reserved from bit 16, type in bits 12–15, errno in 4–11, ssl error in 0–3;
        // for example, type 3, errno 0x20 and ssl error 1 give 0x3201.
        return  (reserved << 16 & 0xffff0000) |
                (type << 12 & 0x0000f000) |
                (errno << 4 & 0x00000ff0) |
                (sslErr & 0x0000000f);
    }

    /**
     * Cast a signed byte to a int ranging [0-255].
     * e.g. -128 as a signed byte will be cast to 128
     * @param b input byte
     * @return the int value of input byte.
     */
    public static int toUnsigned(byte b) {
        // For example, -1 becomes 255.
        return  b & 0xff;
    }

    @Override
    public String toString() {
        // toHexString drops leading zeros, so the packed value 0x3201 prints as 3201, not
        // 00003201.
        return Integer.toHexString(pack()).toUpperCase();
    }

    public static class ErrorCodeBuilder {
        /**
         * Every setter writes to this one draft, and each build makes a new validated copy, so one
         * builder can produce several codes.
         */
        private final TrackingErrorCode errorCode = new TrackingErrorCode();

        public TrackingErrorCode build() throws IllegalArgumentException {
            return new TrackingErrorCode(errorCode);
        }

        public ErrorCodeBuilder setErrno(byte errno) {
            errorCode.errno = toUnsigned(errno);
            return this;
        }

        public ErrorCodeBuilder setReserved(byte reserved) {
            errorCode.reserved = toUnsigned(reserved);
            return this;
        }

        public ErrorCodeBuilder setSslErr(byte sslErr) {
            errorCode.sslErr = toUnsigned(sslErr);
            return this;
        }

        public ErrorCodeBuilder setType(byte type) {
            errorCode.type = toUnsigned(type);
            return this;
        }

        public ErrorCodeBuilder setType(ErrorType type) {
            // Stores the enum's number; for example, TYPE_SOCKET_TIMEOUT stores 3.
            errorCode.type = type.getValue();
            return this;
        }
    }
}
