/*
 * Stand-in for the Microsoft Graph SDK's authentication provider (com.microsoft.graph:microsoft-graph
 * 2.x): it adds the credentials to each request.
 */
package com.microsoft.graph.authentication;

import com.microsoft.graph.http.IHttpRequest;

public interface IAuthenticationProvider {
    void authenticateRequest(IHttpRequest request);
}
