package org.jivesoftware.smack.tcp;

import org.jivesoftware.smack.ConnectionConfiguration;

public class SWXMPPTCPConnectionConfiguration extends ConnectionConfiguration {
    public static int DEFAULT_CONNECT_TIMEOUT = 30000;
    protected String mStrEncryptionSecretKey = "";

    private final boolean compressionEnabled;

    private final int connectTimeout;
    
    protected SWXMPPTCPConnectionConfiguration(Builder builder) {

        super(builder);
        compressionEnabled = builder.compressionEnabled;
        connectTimeout = builder.connectTimeout;
        mStrEncryptionSecretKey = builder.mStrEncryptionSecretKey;
    }

    @Override
    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }


    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    public String getEncryptionSecretKey(){
    	return mStrEncryptionSecretKey;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }


    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings({"deprecation"})
    public static class Builder
                    extends ConnectionConfiguration.Builder<Builder, SWXMPPTCPConnectionConfiguration> {
        private boolean compressionEnabled = false;
        private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        protected String mStrEncryptionSecretKey = "";
        protected Builder() {
        }

      

        /**
         * Enables or disables the using of compression if available. If enabled and the server
         * supports compression then the exchanged network traffic between the client and the server
         * will be compressed.
         *
         *
         * @param compressionEnabled if the compression should be used.
         * @return a reference to this builder.
         */
        public Builder setCompressionEnabled(boolean compressionEnabled) {
            this.compressionEnabled = compressionEnabled;
            return this;
        }

        /**
         * Sets the socket timeout to use when establishing the connection to the server.
         *
         * @param connectTimeout socket timeout to use when establishing the TCP connection to the server.
         * @return a reference to this builder.
         */
        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }
        
        public Builder setEncryptionSecretKey(String strSecretKey){
        	this.mStrEncryptionSecretKey = strSecretKey;
        	return this;
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        public SWXMPPTCPConnectionConfiguration build() {
        	if(mStrEncryptionSecretKey.isEmpty())
        		throw new IllegalArgumentException("Secret  Password connot be empty : Please set a secret encryption key that wll be used to encrypt the password of the user ");
            return new SWXMPPTCPConnectionConfiguration(this);
        }
    }



}
