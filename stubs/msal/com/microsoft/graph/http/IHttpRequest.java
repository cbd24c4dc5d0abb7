/*
 * Stand-in for the Microsoft Graph SDK's HTTP request (com.microsoft.graph:microsoft-graph 2.x),
 * as an authentication provider sees it.
 */
package com.microsoft.graph.http;

public interface IHttpRequest {
    void addHeader(String header, String value);
}
