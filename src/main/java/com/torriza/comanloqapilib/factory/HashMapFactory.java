/*
 * Hands out one shared HashMapProducer, created on first request, and exposes its map of
 * selections; getHashMap returns null until getHashMapFactory has run once.
 */
package com.torriza.comanloqapilib.factory;

import com.torriza.comanloqapilib.interfaces.LorvitoApiSelectedListener;

import java.util.HashMap;

public class HashMapFactory {

    private static HashMapProducer producer = null;

    public static LorvitoApiSelectedListener getHashMapFactory() {
        if (producer == null) {
            producer = new HashMapProducer();
        }
        return producer;
    }

    public static HashMap getHashMap() {
        return producer == null ? null : producer.getMap();
    }


}
