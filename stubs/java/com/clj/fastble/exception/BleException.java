/* Stand-in for FastBle's error type (see com.clj.fastble.BleManager). */
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
