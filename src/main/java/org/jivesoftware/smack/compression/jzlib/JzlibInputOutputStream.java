package org.jivesoftware.smack.compression.jzlib;

import com.jcraft.jzlib.ZlibException;
import com.jcraft.jzlib.ZlibInputStream;
import com.jcraft.jzlib.ZlibOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.compression.XMPPInputOutputStream;

public class JzlibInputOutputStream extends XMPPInputOutputStream {

    static {
        SmackConfiguration.addCompressionHandler(new JzlibInputOutputStream());
    }

    /**
     * Create a Jzlib compression handling instance.
     */
    public JzlibInputOutputStream() {
        super("zlib");
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public InputStream getInputStream(InputStream in) throws ZlibException {
        return new ZlibInputStream(in);
    }

    @Override
    public OutputStream getOutputStream(OutputStream out) throws ZlibException {
        ZlibOutputStream zlibOut = new ZlibOutputStream(out);
        if (flushMethod == XMPPInputOutputStream.FlushMethod.SYNC_FLUSH) {
            zlibOut.setSyncFlush(true);
        }
        return zlibOut;
    }
}
