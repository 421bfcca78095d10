/*
 * A single shared instance turns a Message into bytes and back with Java object streams. Decoding
 * only works when the classes of the message and everything it holds are on the reading side.
 */
package kd.bos.mq.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 消息与字节之间的 Java 序列化
 */
public class MessageSerde {

	private static MessageSerde instance = new MessageSerde();

	public static MessageSerde get() {
		return instance;
	}

	public byte[] encode(Message message) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(message);
		} catch (IOException e) {
			// Also reached when any object reachable from the message, such as the body, is not
			// serializable.
			throw new KDException(e, BosErrorCode.mqException, "encode message error");
		}
		return baos.toByteArray();
	}

	public Message decode(byte[] bytes) {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// If the bytes hold some other type, this cast throws ClassCastException rather than
			// KDException.
			return (Message) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new KDException(e, BosErrorCode.mqException, "decode message error");
		}
	}

}
