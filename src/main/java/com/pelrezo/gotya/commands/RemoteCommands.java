package com.pelrezo.gotya.commands;

import android.os.Handler;
import android.os.Looper;

import com.velraria.client.DeviceClient;
import com.velraria.client.model.EmptyResponse;
import com.velraria.client.model.PushMessage;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Commands to a device, pushed through the device endpoint. Commands go out one after another on
 * a background thread; their callbacks run on the main thread.
 */
public class RemoteCommands {
    private static final Executor SENDER = Executors.newSingleThreadExecutor();

    private final DeviceClient client;

    RemoteCommands(DeviceClient client) {
        this.client = client;
    }

    /**
     * Asks the device for its location.
     *
     * @param timeout how long the device may look for a fix, in ms
     * @param accuracy the accuracy wanted, in metres
     * @param gps whether the device may turn to GPS
     */
    public Command locate(int timeout, int accuracy, boolean gps) {
        return new Command("locate")
                .setParameter("timeout", timeout)
                .setParameter("accuracy", accuracy)
                .setParameter("gps", gps);
    }

    public interface CommandCallback {
        /**
         * The endpoint took the message.
         */
        void onSuccess(PushMessage message);

        void onFailure(PushMessage message, Exception e);
    }

    /**
     * A command being built; send sends it.
     */
    public class Command {
        private final PushMessage message;

        private Command(String name) {
            message = new PushMessage().setData(new EmptyResponse().set("command", name));
        }

        /**
         * Pushes with the same key replace each other, so the key is the id of the device the
         * command goes to.
         */
        public Command setCollapseKey(String deviceId) {
            message.setCollapseKey(deviceId).setDeviceSerial(deviceId);
            return this;
        }

        public Command setParameter(String name, Object value) {
            message.getData().set(name, value);
            return this;
        }

        /**
         * Sends the command; the callback hears how it went.
         */
        public void send(final CommandCallback callback) {
            final Handler handler = new Handler(Looper.getMainLooper());

            SENDER.execute(new Runnable() {
                @Override
                public void run() {
                    Exception error = null;
                    try {
                        client.push(message).execute();
                    } catch (IOException e) {
                        error = e;
                    }

                    final Exception failure = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failure == null) {
                                callback.onSuccess(message);
                            } else {
                                callback.onFailure(message, failure);
                            }
                        }
                    });
                }
            });
        }
    }
}
