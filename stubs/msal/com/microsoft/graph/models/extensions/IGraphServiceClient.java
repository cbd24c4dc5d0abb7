/*
 * Stand-in for the Microsoft Graph SDK's client (com.microsoft.graph:microsoft-graph 2.x), for /me
 * only. GraphServiceClient says what the stand-in does.
 */
package com.microsoft.graph.models.extensions;

import com.microsoft.graph.concurrency.ICallback;

public interface IGraphServiceClient {

    interface IUserRequestBuilder {
        IUserRequest buildRequest();
    }

    interface IUserRequest {
        void get(ICallback<User> callback);
    }

    IUserRequestBuilder me();
}
