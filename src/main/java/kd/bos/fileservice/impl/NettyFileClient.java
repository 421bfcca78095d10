/*
 * Uploads one stream to a file server over a raw TCP connection and collects the server's JSON
 * reply. sendFile opens a Netty channel whose only pipeline handler is the caller's
 * FileSendHandler, and it blocks until that channel closes. Once connected, the handler writes a
 * length-prefixed frame of JSON arguments followed by the stream body. It parses the first reply
 * into a map, closes the channel and releases a latch so getValue can return the map; errors and
 * disconnects also release the latch.
 */
package kd.bos.fileservice.impl;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NettyFileClient {

	private static Log log = LogFactory.getLog(NettyFileClient.class);

	private String host;
	private int port;
	ChannelFuture future;
	EventLoopGroup group ;

	public NettyFileClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Splits at the first colon, so "fs:9000" gives host "fs" and port 9000; a missing or leading
	 * colon is rejected, and a non-numeric port throws NumberFormatException.
	 */
	public NettyFileClient(String url) {

		int index = url.indexOf(":");
		if(index<=0) {
			throw new IllegalArgumentException("url format should be [ip:port], url :'"+ url+"'");
		}
		this.host = url.substring(0, index);
		this.port = Integer.parseInt( url.substring(index+1));
	}

	/**
	 * Connect and read timeouts are milliseconds from system properties, defaulting to 5000 and
	 * 60000; the event loop group is shut down in finally whether the upload succeeds or fails.
	 */
	public void sendFile(FileSendHandler fileHander) throws InterruptedException {
		int connectTimeout =Integer.parseInt( System.getProperty("fileserver.client.connectTimeout",  "5000"  ));
		int readTimeout =Integer.parseInt( System.getProperty("fileserver.client.readTimeout",  "60000"  ));
		group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group)
			.channel(NioSocketChannel.class)
			.option(ChannelOption.TCP_NODELAY, true)
			.option(ChannelOption.SO_SNDBUF , 256*1024)
			.option(ChannelOption.CONNECT_TIMEOUT_MILLIS,   connectTimeout)
			.option(ChannelOption.SO_TIMEOUT,   readTimeout)
			.handler(new ChannelInitializer<Channel>() {
				
				@Override
				protected void initChannel(Channel ch) throws Exception {
						ch.pipeline().addLast(new ChannelHandler[]{fileHander});
				}
			});

			// sync rethrows a failed connect; the second sync waits for the close so the finally
			// block does not stop the event loop mid-transfer.
			future = b.connect(host, port).sync();
			future.channel().closeFuture().sync();
		} finally {
			if(group!=null &&  !group.isTerminated()) {
				group.shutdownGracefully();
			}
		}
	}

	public void shutdown() {
		if(group!=null && ! group.isTerminated()) {
			group.shutdownGracefully();
		}
		group = null;
		if(future!=null && ! future.channel().isActive()) {
			future.channel().flush().close();
		}
		future = null;
	}

	/**
	 * Its latch opens only once, so an instance serves a single connection.
	 */
	public static class FileSendHandler extends ChannelInboundHandlerAdapter{

		private  InputStream in;

		private Map<String,String> argMap;

		private Map<String, String> value;

		private CountDownLatch latch = new CountDownLatch(1);

		public FileSendHandler(InputStream in, Map<String,String> argMap) {
			this.in = in;
			this.argMap= argMap;
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			// The size comes from available() before anything is sent, and the limit from
			// attachmentServer.maxFileSize; an oversized stream throws before the header goes out.
			int bodySize = this.in.available();
			//校验文件大小
            int maxFileSize = Integer.valueOf(System.getProperty("attachmentServer.maxFileSize","52428800"));
            if(bodySize>maxFileSize){
                throw new KDException(BosErrorCode.overMaxLengthToUpLoad,bodySize,maxFileSize);
            }

			// Frame: 4-byte total length (header plus body), 4-byte header length, UTF-8 JSON
			// header, body; a 25-byte header with a 10000-byte body gives 10025 and 25.
			String args = ResolveUtils.resolveJson(argMap);

			byte[] headers = args.getBytes(Charset.forName("utf-8"));
			int totalLen = bodySize+ headers.length;

			int bufferSize = 4096;
			byte[] buffer = new byte[bufferSize];

			ByteBuf buf = Unpooled.wrappedBuffer(buffer);
			buf.clear();
			buf.writeInt(totalLen).writeInt(headers.length).writeBytes(headers);
			ctx.writeAndFlush(buf);

			int totalSend = 0;
			int writeBytes = 0;
			if(bodySize>0) {
				// Large bodies go in 4096-byte chunks with the remainder last: 10000 bytes gives
				// page = 3, sending 4096, 4096, then 10000 - 8192 = 1808.
				if(bodySize > bufferSize) {
					int page = bodySize/bufferSize + 1; //buffer must be chunked
					int position = 0;
					int len = bufferSize;
					for(int i=0; i< page; i++) {
						buf = Unpooled.wrappedBuffer(new byte[bufferSize]);
						buf.clear();
						if(i!=page-1) {
							writeBytes = writeFully(buf, len);
						}else {
							len = bodySize-position;
							writeBytes = writeFully(buf, len);
						}
						position+=len;
						totalSend += writeBytes;
						ctx.writeAndFlush(buf);
					}
				}else {
					buf = Unpooled.wrappedBuffer(new byte[bufferSize]);
					buf.clear();
					writeBytes  = writeFully(buf, bodySize);
					totalSend += writeBytes;
					ctx.writeAndFlush(buf);
				}
			}
			// The read timeout starts once the whole body is written out, so a slow upload is not cut off.
			int readTimeout = Integer.parseInt(System.getProperty("fileserver.client.readTimeout", "60000"));
			// The empty write queues behind the body chunks, so its listener fires only after they
			// are flushed.
			ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(f -> ctx.pipeline().addFirst(new ReadTimeoutHandler(readTimeout, TimeUnit.MILLISECONDS)));
			StringBuilder msg = new StringBuilder();
			msg.append(" totalSend:"+totalSend+", bodySize:"+ bodySize+", headSize:"+ (totalLen-bodySize));
			if(argMap.containsKey("fileName")) {
				msg.insert(0, "file upload:fileName:"+argMap.get("fileName"));
			}
			log.info(msg.toString());
		}
		
		void fetctBytes(InputStream in,byte[] bytes, int offset,int len) throws IOException {
			in.read(bytes, offset, len);
		}

		/**
		 * Returns fewer than len bytes if the stream hits end of input first.
		 */
		private int writeFully(ByteBuf buf, int len) throws IOException {
			int total = 0;
			while(total < len) {
				int n = buf.writeBytes(in, len - total);
				if(n < 0) {
					break;
				}
				total += n;
			}
			return total;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			try {
				ByteBuf buf = (ByteBuf) msg;
				byte[] buffer = new byte[buf.readableBytes()];
				buf.readBytes(buffer);
				String body = new String(buffer, "UTF-8");
				Map<String, String> result = ResolveUtils.resolveJson(body);
				this.value = result;

				ctx.close();
			}finally {
				latch.countDown();
				ReferenceCountUtil.release(msg);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

			cause.printStackTrace();
			Map<String, String> resultMap= new HashMap<String, String>();
			resultMap.put("status", "error");
			resultMap.put("description", getThrowableStackTraceMessage(cause) );
			this.value = resultMap;
			latch.countDown();

			ctx.close();
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			latch.countDown();
			super.channelInactive(ctx);
		}

		private String getThrowableStackTraceMessage(Throwable th) {
			try(StringWriter sw = new StringWriter();
					PrintWriter writer = new PrintWriter(sw);){
				th.printStackTrace(writer);
				writer.flush();
				return sw.toString();
			}catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		public Map<String,String>  getValue(){
			return getValue(-1, null);
		}

		/**
		 * A timeout of zero or less waits indefinitely; after a timeout or an interruption it
		 * returns whatever is stored, possibly null.
		 */
		public Map<String, String> getValue(long timeout, TimeUnit unit) {
			if(this.value!=null){
				return this.value;
			}
			try {
				if(timeout<=0) {
					latch.await();
				}else {
					latch.await(timeout, unit);
				}
			}catch(InterruptedException e) {}
			return this.value;
		}
	}

}
