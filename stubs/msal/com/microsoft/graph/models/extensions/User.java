/*
 * Stand-in for the Microsoft Graph SDK's user (com.microsoft.graph:microsoft-graph 2.x): the /me
 * fields the app reads. A field the account does not have stays null.
 */
package com.microsoft.graph.models.extensions;

public class User {
    public String displayName;
    public String mail;
    public String jobTitle;
    public String officeLocation;
}
