/*
 * Shows the settings' server address in two fields, stores an edited address before asking the app
 * to connect, and labels the button by connection state.
 */
package gui.view;

import gui.MainApp;
import gui.model.Settings;
import java.net.InetSocketAddress;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class SettingsController {

	@FXML
	private TextField host;
	@FXML
	private TextField port;
	@FXML
	private Button connect;
	
	private MainApp mainApp;
	private Settings settings;
	
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}
	
	public void setSettings(Settings settings) {
		this.settings = settings;
		InetSocketAddress address = (InetSocketAddress) settings.getSocketAddress().get();
		host.setText(address.getHostString());
		port.setText(String.valueOf(address.getPort()));
	}
	
	@FXML
	private void handleConnect() {
		// A non-numeric port makes parseInt throw, and a port outside 0 to 65535 makes
		// InetSocketAddress throw; in either case nothing is stored.
		settings.getSocketAddress().set(new InetSocketAddress(host.getText(), Integer.parseInt(port.getText())));
		mainApp.establishConnection();
	}
	
	public void updateSettingsStatus() {
		connect.setText(mainApp.getConnectionEstablished() ? "Trennen" : "Verbinden");
	}
}
