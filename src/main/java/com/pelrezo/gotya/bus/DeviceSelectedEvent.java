package com.pelrezo.gotya.bus;

/**
 * Posted when a device is selected; screens showing one device's data follow it.
 */
public class DeviceSelectedEvent {
    private final String deviceId;

    public DeviceSelectedEvent(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
