package com.velraria.client;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * Abstract Device request base class.
 *
 */
public abstract class AbstractDeviceRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * @param client
     *            Google client
     * @param method
     *            HTTP Method
     * @param uriTemplate
     *            URI template for the path relative to the base URL
     * @param content
     *            A POJO that can be serialized into JSON or {@code null} for
     *            none
     * @param responseClass
     *            response class to parse into
     */
    public AbstractDeviceRequest(DeviceClient client, String method,
            String uriTemplate, Object content, Class<T> responseClass) {
        // Accepting only a DeviceClient here is what keeps the cast in getAbstractGoogleClient
        // valid.
        super(client, method, uriTemplate, content, responseClass);
    }

    @Override
    public final DeviceClient getAbstractGoogleClient() {
        // The constructor only accepts a DeviceClient, so this cast always holds.
        return (DeviceClient) super.getAbstractGoogleClient();
    }

    @Override
    public AbstractDeviceRequest<T> set(String name,
            Object value) {
        // Narrows the return type for chained calls. Subclasses narrow it again.
        return (AbstractDeviceRequest<T>) super.set(name, value);
    }

    @Key
    private String alt;

    @Key
    private String fields;

    /** API key. */
    @Key
    private String key;

    /** OAuth 2.0 token for the current user. */
    @Key("oauth_token")
    private String oauthToken;

    /** Returns response with indentations and line breaks. */
    @Key
    private Boolean prettyPrint;

    /**
     * Arbitrary string assigned to a user, for quota purposes.
     */
    @Key
    private String quotaUser;

    /** IP address of the site where the request originates. */
    @Key
    private String userIp;
}
