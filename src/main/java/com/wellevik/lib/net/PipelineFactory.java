package com.wellevik.lib.net;

import com.wellevik.lib.service.PushClientManager;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * SSL(선택), 디코더, 인코더, 타임아웃, 핸들러 순으로 파이프라인을 구성한다.<br/>
 */
public final class PipelineFactory implements ChannelPipelineFactory {
    private final Timer timer = new HashedWheelTimer();

    private String handlerClassName = null;
    private String decoderClassName = null;

    public PipelineFactory(final String decoderClassName,
            final String handlerClassName) {
        super();

        this.decoderClassName = decoderClassName;
        this.handlerClassName = handlerClassName;
    }// end PipelineFactory(final String decoderClassName, final String
        // handlerClassName)

    /**
     * (non-Javadoc)
     * 
     * @see org.jboss.netty.channel.ChannelPipelineFactory#getPipeline()
     */
    public final ChannelPipeline getPipeline() throws Exception {
        // Create a default pipeline implementation.
        final ChannelPipeline pipeline = Channels.pipeline();

        // Add SSL handler first to encrypt and decrypt everything.

        /**
         * SSL 설정
         */
        if (PushClientManager.mConnectTLS) {// SSL 사용하는 경우에만...
            final SSLEngine sslEngine = SslContextProvider.getInstance()
                    .createSSLEngine();
            sslEngine.setUseClientMode(true);

            pipeline.addLast("ssl", new SslHandler(sslEngine));
        }// end if

        final Object decoderObj = ReflectionUtil.instantiate(decoderClassName);
        pipeline.addLast("decoder", (ChannelHandler) decoderObj);
        pipeline.addLast("encoder", new ByteArrayEncoder());
        pipeline.addLast("timeout", new IdleStateHandler(timer, 0, 0, 0));

        final Object handlerObj = ReflectionUtil.instantiate(handlerClassName);
        pipeline.addLast("handler", (ChannelHandler) handlerObj);

        return pipeline;
    }// end ChannelPipeline getPipeline() throws Exception

}// end final class PipelineFactory
