package com.syrivel.atouch.domain.geolocalization.peoplefinder;

/**
 * The caller's share request, handed to SharedUserLocation.share.
 */
public interface ShareRequestAggregate {
    ShareRequestAggregate putArg(String key, String value);

    void send();

    void cancel();
}
