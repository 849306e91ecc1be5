package gui.model;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Settings {

	// the server's address; by default the server on this machine
	private final ObjectProperty<SocketAddress> socketAddress = new SimpleObjectProperty<>(new InetSocketAddress("localhost", 4711));
	
	/**
	 * Returns the live property, so every holder of this Settings sees a new address set on it.
	 */
	public ObjectProperty<SocketAddress> getSocketAddress() {
		return socketAddress;
	}
}
