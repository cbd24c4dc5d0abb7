/*
 * Stand-in for the Microsoft Graph SDK's callback (com.microsoft.graph:microsoft-graph 2.x).
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;

public interface ICallback<RESULT> {
    void success(RESULT result);

    void failure(ClientException ex);
}
