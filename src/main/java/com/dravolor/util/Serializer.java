package com.dravolor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of settings and packets into the BLOB columns of the provider.
 */
public class Serializer {
    private static final String TAG = LogUtils.makeLogTag(Serializer.class);

    public static byte[] serialize(Serializable object) {
        if (object == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Failed to serialize " + object, e);
            return null;
        }
    }

    public static Serializable deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            final Serializable object = (Serializable) in.readObject();
            in.close();
            return object;
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Failed to deserialize", e);
        } catch (ClassNotFoundException e) {
            LogUtils.LOGE(TAG, "Failed to deserialize", e);
        }
        return null;
    }
}
