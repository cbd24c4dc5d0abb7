/*
 * Stand-in for the Microsoft Graph SDK's request failure (com.microsoft.graph:microsoft-graph 2.x).
 */
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
