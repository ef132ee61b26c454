package com.telvolia.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's built-in ShadowBasicTagTechnology replaces connect()/close()/isConnected()
 * with a boolean flag, so INfcTag.connect() is never called and Tag.setConnectedTechnology()
 * never happens (transceive() then fails with "Call connect() first!").
 * This shadow sends those three methods back to the real framework code.
 * android.nfc.tech.BasicTagTechnology is package-private, hence className.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnologyShadow {

    @RealObject
    private Object realObject;

    @Implementation
    protected void connect() throws IOException {
        reflector(BasicTagTechnologyReflector.class, realObject).connect();
    }

    @Implementation
    protected void close() throws IOException {
        reflector(BasicTagTechnologyReflector.class, realObject).close();
    }

    @Implementation
    protected boolean isConnected() {
        return reflector(BasicTagTechnologyReflector.class, realObject).isConnected();
    }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface BasicTagTechnologyReflector {
        @Direct
        void connect() throws IOException;

        @Direct
        void close() throws IOException;

        @Direct
        boolean isConnected();
    }
}
