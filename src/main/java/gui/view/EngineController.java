/*
 * Drives the engine tab: a choice box picks a locomotive by its position in the app's engine list,
 * and the slider and check box edit that engine's speed and direction and hand the engine to the
 * app to send. setMainApp must run before any handler, since every method reaches the list through
 * mainApp. updateEngineStatus copies the model back into the controls without sending anything.
 */
package gui.view;

import gui.MainApp;
import gui.model.Engine;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class EngineController {

	@FXML
	private ChoiceBox<String> engineBox;
	@FXML
	private ImageView image;
	@FXML
	private Slider speed;
	@FXML
	private CheckBox direction;
	
	private MainApp mainApp;
	// set while updateEngineStatus sets the controls: no command is sent then
	private boolean updating = false;
	
	@FXML
	private void initialize() {
		// The listener fires on every value change, including changes made by code, so the flag
		// keeps updateEngineStatus's copy into the slider from going out as a command.
		speed.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (!updating) {
				getSelectedEngine().setSpeed(newValue.intValue());
				mainApp.setEngineSpeed(getSelectedEngine());
			}
		});
	}
	
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
		for (Engine e : mainApp.getEngines()) {
			engineBox.getItems().add(e.getName().get());
		}
		engineBox.getSelectionModel().selectFirst();
	}
	
	public Engine getSelectedEngine() {
		// Names were added in list order, so the selected index is also the engine's index in the
		// list.
		return mainApp.getEngines().get(engineBox.getSelectionModel().getSelectedIndex());
	}
	
	@FXML
	private void handleEngineSelected() {
		image.setImage(new Image("file:" + getSelectedEngine().getImage().get()));
		updateEngineStatus();
	}
	
	@FXML
	private void handleDirection() {
		getSelectedEngine().setDirection(direction.isSelected());
		mainApp.setEngineDirection(getSelectedEngine());
	}
	
	public void updateEngineStatus() {
		updating = true;
		speed.setValue(getSelectedEngine().getSpeed().get());
		direction.setSelected(getSelectedEngine().getDirection().get());
		updating = false;
	}
}
