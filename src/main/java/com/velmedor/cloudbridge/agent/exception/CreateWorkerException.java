package com.velmedor.cloudbridge.agent.exception;

/**
 * The IO worker of the WebSocket client could not be created.
 */
public class CreateWorkerException extends RuntimeException {
    public CreateWorkerException(Throwable cause) {
        super(cause);
    }
}
