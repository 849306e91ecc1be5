/*
 * Lets the app fill the window's tab pane with its tabs, set the status text and receive
 * emergency-stop clicks; call setMainApp before loadTabs.
 */
package gui.view;

import gui.MainApp;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;

public class RootLayoutController {

	@FXML
	private TabPane tabPane;
	@FXML
	private Label status;
	
	private MainApp mainApp;
	
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}
	
	public void loadTabs() {
		tabPane.getTabs().setAll(mainApp.getTabs());
	}
	
	public void setStatus(String s) {
		status.setText(s);
	}
	
	@FXML
	private void handleEmergencyStop() {
		mainApp.emergencyStopHandler();
	}
}
