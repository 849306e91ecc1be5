/*
 * Adds one SwitchControl per switch to the box in list order and stores each control in its
 * switch's controller property for later refreshes; calling it again adds a second set.
 */
package gui.view;

import gui.MainApp;
import gui.model.Switch;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class SwitchListController {

	@FXML
	private VBox switchBox;
	
	private MainApp mainApp;
	
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}
	
	public void setSwitchControls() {
		for (Switch s : mainApp.getSwitches()) {
			SwitchControl control = new SwitchControl(mainApp, s);
			s.getController().set(control);
			switchBox.getChildren().add(control);
		}
	}
}
