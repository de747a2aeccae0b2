package com.seltarix.client.dtos;

/**
 * Result of an operation: whether it succeeded, a message for the user and its data.
 */
public class FunctionResultWithData<T> {
    /**
     * Defaults to false, so a result that is never marked as successful reads as a failure.
     */
    private boolean success;
    private String message;
    private T data;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
