/*
 * Plugs the JZlib library into Smack's stream compression as a handler named "zlib". A static
 * initializer registers one instance with SmackConfiguration when the class loads. The connection
 * then wraps its raw socket streams through getInputStream and getOutputStream. Only the output
 * side looks at the inherited flushMethod.
 */
package org.jivesoftware.smack.compression.jzlib;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.compression.XMPPInputOutputStream;

public class JzlibInputOutputStream extends XMPPInputOutputStream {

    static {
        // Registration happens as a side effect of loading the class.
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
        // Support is reported without any runtime check.
        return true;
    }

    @Override
    public InputStream getInputStream(InputStream in) throws IOException {
        return new ZInputStream(in);
    }

    @Override
    public OutputStream getOutputStream(OutputStream out) throws IOException {
        ZOutputStream zlibOut = new ZOutputStream(out);
        // Sync flush makes each flush emit all pending compressed bytes, so the peer can decode a
        // complete stanza without waiting for more input.
        if (flushMethod == XMPPInputOutputStream.FlushMethod.SYNC_FLUSH) {
            zlibOut.setFlushMode(JZlib.Z_SYNC_FLUSH);
        }
        return zlibOut;
    }
}
