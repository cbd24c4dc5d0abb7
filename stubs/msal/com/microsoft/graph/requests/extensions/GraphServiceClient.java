/*
 * Stand-in for the Microsoft Graph SDK's client (com.microsoft.graph:microsoft-graph 2.x), for /me
 * only: Microsoft Graph can't be had here. The request carries the headers the authentication
 * provider adds; /me is answered from the claims of the bearer token the MSAL stand-in issued, and
 * fails as unauthorized without one.
 */
package com.microsoft.graph.requests.extensions;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GraphServiceClient implements IGraphServiceClient {

    private final IAuthenticationProvider mAuthenticationProvider;

    private GraphServiceClient(IAuthenticationProvider authenticationProvider) {
        mAuthenticationProvider = authenticationProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private IAuthenticationProvider mAuthenticationProvider;

        public Builder authenticationProvider(IAuthenticationProvider authenticationProvider) {
            mAuthenticationProvider = authenticationProvider;
            return this;
        }

        public IGraphServiceClient buildClient() {
            return new GraphServiceClient(mAuthenticationProvider);
        }
    }

    @Override
    public IUserRequestBuilder me() {
        return () -> this::getMe;
    }

    private void getMe(ICallback<User> callback) {
        Map<String, String> headers = new HashMap<>();
        mAuthenticationProvider.authenticateRequest(headers::put);
        User user;
        try {
            String token = headers.get("Authorization").substring("Bearer ".length());
            JsonObject claims = JsonParser.parseString(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            user = new User();
            user.mail = claims.get("email").getAsString();
            user.displayName = claims.get("name").getAsString();
        } catch (RuntimeException e) {
            callback.failure(new ClientException("401 Unauthorized", e));
            return;
        }
        callback.success(user);
    }
}
