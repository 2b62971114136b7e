package com.velraria.client;

import com.velraria.client.model.DeviceList;
import com.velraria.client.model.PushMessage;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Client for the device endpoint (v1).
 *
 * <p>
 * Instances are created through its {@link DeviceClientBuilder}.
 * </p>
 *
 */
public class DeviceClient extends AbstractGoogleJsonClient {

    // Check that the Google Client Library used is compatible with this
    // endpoint library.
    static {
        // Runs once when the class loads. Any library other than major version 1 with minor
        // version 15 or higher throws IllegalStateException here, and no client can be created.
        // For example, 1.14 and 2.0 fail, and 1.20 passes. The %s in the message becomes
        // GoogleUtils.VERSION.
        Preconditions
                .checkState(
                        GoogleUtils.MAJOR_VERSION == 1
                                && GoogleUtils.MINOR_VERSION >= 15,
                        "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.16.0-rc of the endpoint library.",
                        GoogleUtils.VERSION);
    }

    /**
     * Creates a client from the settings of the given builder.
     *
     * @param builder
     *            builder holding the client settings
     */
    DeviceClient(DeviceClientBuilder builder) {
        // The root URL, service path, transport, JSON factory and request initializer all come
        // from the builder as it stands at this call.
        super(builder);
    }

    /**
     * Each request factory below calls this hook right after constructing its request and before
     * returning it. Per-request setup added here therefore reaches every request.
     */
    @Override
    protected void initialize(
            final AbstractGoogleClientRequest<?> httpClientRequest)
            throws java.io.IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Create a request for the method "device".
     *
     * This request holds the parameters needed by the the device server.
     * After setting any optional parameters, call the
     * {@link DeviceRequest#execute()} method to invoke the remote
     * operation.
     *
     * @param serial
     * @return the request
     */
    public DeviceRequest device(final String serial) throws IOException {
        // The order is constructor first, then initialize, then return. The request must not leave
        // this method uninitialized. A null serial fails in the constructor with
        // NullPointerException before initialize runs.
        DeviceRequest result = new DeviceRequest(serial);
        initialize(result);
        return result;
    }

    /**
     * Create a request for the method "deviceCollection".
     *
     * This request holds the parameters needed by the the device server.
     * After setting any optional parameters, call the
     * {@link DeviceCollectionRequest#execute()} method to invoke the remote
     * operation.
     *
     * @return the request
     */
    public DeviceCollectionRequest deviceCollection() throws IOException {
        DeviceCollectionRequest result = new DeviceCollectionRequest();
        initialize(result);
        return result;
    }

    /**
     * Create a request for the method "push".
     *
     * This request holds the parameters needed by the the device server.
     * After setting any optional parameters, call the
     * {@link PushRequest#execute()} method to invoke the remote operation.
     *
     * @param content
     * @return the request
     */
    public PushRequest push(PushMessage content) throws IOException {
        // The message becomes the JSON body of the POST. No null check is made on it here.
        PushRequest result = new PushRequest(content);
        initialize(result);
        return result;
    }

    /**
     * Create a request for the method "registerDevice".
     *
     * This request holds the parameters needed by the the device server.
     * After setting any optional parameters, call the
     * {@link RegisterDeviceRequest#execute()} method to invoke the remote
     * operation.
     *
     * @param serial
     * @param label
     * @param token
     * @return the request
     */
    public RegisterDeviceRequest registerDevice(final String serial,
            final String label, final String token) throws IOException {
        // A null serial, label or token throws NullPointerException inside the constructor, and
        // the checks run in that order.
        RegisterDeviceRequest result = new RegisterDeviceRequest(serial, label,
                token);
        initialize(result);
        return result;
    }

    /**
     * Create a request for the method "renameDevice".
     *
     * This request holds the parameters needed by the the device server.
     * After setting any optional parameters, call the
     * {@link RenameDeviceRequest#execute()} method to invoke the remote
     * operation.
     *
     * @param serial
     * @param label
     * @param date
     * @return the request
     */
    public RenameDeviceRequest renameDevice(final String serial,
            final String label, final com.google.api.client.util.DateTime date)
            throws IOException {
        // A null serial, label or date throws NullPointerException inside the constructor, and the
        // checks run in that order.
        RenameDeviceRequest result = new RenameDeviceRequest(serial, label,
                date);
        initialize(result);
        return result;
    }

    /**
     * Builder for {@link com.velraria.client.DeviceClient}.
     *
     */
    public static final class DeviceClientBuilder extends AbstractGoogleJsonClient.Builder {

        @Override
        public DeviceClientBuilder setApplicationName(String applicationName) {
            return applicationName(applicationName);
        }

        @Override
        public DeviceClientBuilder setServicePath(String servicePath) {
            return servicePath(servicePath);
        }

        /**
         * Returns an instance of a new builder.
         *
         * @param transport
         *            HTTP transport
         * @param jsonFactory
         *            JSON factory
         * @param httpRequestInitializer
         *            HTTP request initializer or {@code null} for none
         */
        public DeviceClientBuilder(HttpTransport transport,
                JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, "https://device-app.example/_ah/api/",
                    "endpoint/v1/", httpRequestInitializer, false);
        }

        /** Builds a new instance of {@link com.velraria.client.DeviceClient}. */
        public DeviceClient build() {
            // Each call returns a new client. Later changes to the builder do not reach clients
            // already built.
            return new DeviceClient(this);
        }

        public DeviceClientBuilder applicationName(String applicationName) {
            // The cast holds because the parent setter returns this same builder.
            return (DeviceClientBuilder) super.setApplicationName(applicationName);
        }

        public DeviceClientBuilder servicePath(String servicePath) {
            // The cast holds because the parent setter returns this same builder.
            return (DeviceClientBuilder) super.setServicePath(servicePath);
        }
    }

    /**
     * POST with no body, and no response content is parsed.
     */
    public class DeviceRequest extends AbstractDeviceRequest<Void> {

        private static final String REST_PATH = "device/{serial}";

        /**
         * This request holds the parameters needed by the device server.
         * After setting any optional parameters, call the {@link DeviceRequest#execute()} method to invoke the
         * remote operation. <p> {@link DeviceClient#initialize(AbstractGoogleClientRequest)} must be called
         * to initialize this instance immediately after invoking the constructor. </p>
         *
         * @param serial
         */
        protected DeviceRequest(final String serial) {
            // The superclass constructor must run before the fields are set. The null check makes
            // serial mandatory at construction.
            super(DeviceClient.this, "POST", REST_PATH, null, Void.class);
            this.serial = Preconditions.checkNotNull(serial,
                "Required parameter serial must be specified.");
        }

        /**
         * Narrows the return type so chained calls keep the DeviceRequest type.
         */
        @Override
        public DeviceRequest set(String name, Object value) {
            return (DeviceRequest) super.set(name, value);
        }

        /**
         * The field name must stay "serial" to fill the {serial} placeholder in REST_PATH. A
         * rename leaves the placeholder unfilled.
         */
        @Key
        private String serial;
    }

    /**
     * POST with no body. The response JSON is parsed into a DeviceList.
     */
    public class DeviceCollectionRequest extends AbstractDeviceRequest<DeviceList> {

        private static final String REST_PATH = "devicecollection";

        /**
         * This request holds the parameters needed by the device server.
         * After setting any optional parameters, call the {@link DeviceCollectionRequest#execute()} method to
         * invoke the remote operation. <p> {@link DeviceClient#initialize(AbstractGoogleClientRequest)
         * initialize(AbstractGoogleClientRequest)} must be called to initialize this instance immediately
         * after invoking the constructor. </p>
         *
         */
        protected DeviceCollectionRequest() {
            // REST_PATH has no placeholders, so the request takes no required arguments.
            super(DeviceClient.this, "POST", REST_PATH, null, DeviceList.class);
        }

        @Override
        public DeviceCollectionRequest set(String name, Object value) {
            return (DeviceCollectionRequest) super.set(name, value);
        }

        @Key
        private com.google.api.client.util.DateTime date;
    }

    /**
     * The PushMessage goes as the JSON body, and no response content is parsed.
     */
    public class PushRequest extends AbstractDeviceRequest<Void> {

        private static final String REST_PATH = "push";

        /**
         * This request holds the parameters needed by the device server.
         * After setting any optional parameters, call the {@link PushRequest#execute()} method to invoke the
         * remote operation. <p> {@link DeviceClient#initialize(AbstractGoogleClientRequest)} must be called
         * to initialize this instance immediately after invoking the constructor. </p>
         *
         * @param content the {@link com.velraria.client.model.PushMessage}
         */
        protected PushRequest(PushMessage content) {
            super(DeviceClient.this, "POST", REST_PATH, content, Void.class);
        }

        @Override
        public PushRequest set(String name, Object value) {
            return (PushRequest) super.set(name, value);
        }
    }

    /**
     * All three values travel as path segments, not in a body.
     */
    public class RegisterDeviceRequest extends AbstractDeviceRequest<Void> {

        private static final String REST_PATH = "registerDevice/{serial}/{label}/{token}";

        /**
         * This request holds the parameters needed by the device server.
         * After setting any optional parameters, call the {@link RegisterDeviceRequest#execute()} method to invoke
         * the remote operation. <p> {@link DeviceClient#initialize(AbstractGoogleClientRequest)
         * initialize(AbstractGoogleClientRequest)} must be called to initialize this instance immediately
         * after invoking the constructor. </p>
         *
         * @param serial
         * @param label
         * @param token
         */
        protected RegisterDeviceRequest(final String serial, final String label,
                final String token) {
            super(DeviceClient.this, "POST", REST_PATH, null, Void.class);
            this.serial = Preconditions.checkNotNull(serial,
                "Required parameter serial must be specified.");
            this.label = Preconditions.checkNotNull(label,
                "Required parameter label must be specified.");
            this.token = Preconditions.checkNotNull(token,
                "Required parameter token must be specified.");
        }

        @Override
        public RegisterDeviceRequest set(String name, Object value) {
            return (RegisterDeviceRequest) super.set(name, value);
        }

        /**
         * The names serial, label and token must match the placeholders in REST_PATH.
         */
        @Key
        private String serial;    /** Required.

         */

        @Key
        private String label;    /** Required.

         */

        @Key
        private String token;
    }

    /**
     * All three values travel as path segments, not in a body.
     */
    public class RenameDeviceRequest extends AbstractDeviceRequest<Void> {

        private static final String REST_PATH = "renameDevice/{serial}/{label}/{date}";

        /**
         * This request holds the parameters needed by the device server.
         * After setting any optional parameters, call the {@link RenameDeviceRequest#execute()} method to invoke the
         * remote operation. <p> {@link DeviceClient#initialize(AbstractGoogleClientRequest)
         * initialize(AbstractGoogleClientRequest)} must be called to initialize this instance immediately
         * after invoking the constructor. </p>
         *
         * @param serial
         * @param label
         * @param date
         */
        protected RenameDeviceRequest(final String serial, final String label,
                final com.google.api.client.util.DateTime date) {
            // The superclass constructor runs first, then each argument is checked for null in
            // turn.
            super(DeviceClient.this, "POST", REST_PATH, null, Void.class);
            this.serial = Preconditions.checkNotNull(serial,
                "Required parameter serial must be specified.");
            this.label = Preconditions.checkNotNull(label,
                "Required parameter label must be specified.");
            this.date = Preconditions.checkNotNull(date,
                "Required parameter date must be specified.");
        }

        @Override
        public RenameDeviceRequest set(String name, Object value) {
            return (RenameDeviceRequest) super.set(name, value);
        }

        /**
         * The names serial, label and date must match the placeholders in REST_PATH.
         */
        @Key
        private String serial;    /** Required.

         */

        @Key
        private String label;    /** Required.

         */

        @Key
        private com.google.api.client.util.DateTime date;
    }
}
