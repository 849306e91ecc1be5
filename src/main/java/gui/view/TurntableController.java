/*
 * Forwards the turntable tab's two buttons to the app's clockwise and counter-clockwise turn
 * methods; setMainApp must run first.
 */
package gui.view;

import gui.MainApp;
import javafx.fxml.FXML;

public class TurntableController {

	private MainApp mainApp;
	
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}
	
	@FXML
	private void handleTurnCW() {
		mainApp.turntableTurnCW();
	}
	
	@FXML
	private void handleTurnCCW() {
		mainApp.turntableTurnCCW();
	}
}
