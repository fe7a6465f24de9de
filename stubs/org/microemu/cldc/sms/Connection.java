/*
 * Stand-in for the phone's text messaging, a device service that can't be had here (MicroEmulator's own
 * sms Connection opens nothing). MicroEmulator's Connector loads this class for "sms://" URLs; it comes
 * before microemu-jsr-120 on the class path. A message sent is written on standard output, number and text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		Text message = new Text();
		message.address = address;
		return message;
	}

	public void send(Message message) throws IOException {
		System.out.println("[sms] " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close() {
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("no messages arrive here");
	}

	public void setMessageListener(MessageListener listener) {
	}

	static class Text implements TextMessage {
		String address;
		String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
