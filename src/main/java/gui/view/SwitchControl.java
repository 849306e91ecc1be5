/*
 * Shows one turnout as a row holding a name label and a toggle button that mirrors the switch's
 * state. A click copies the toggle into the model, has the app send it, and relabels the button.
 */
package gui.view;

import gui.MainApp;
import gui.model.Switch;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

public class SwitchControl extends HBox {

	private final Switch turnout;
	private final ToggleButton position = new ToggleButton();
	
	public SwitchControl(MainApp mainApp, Switch turnout) {
		super(10);
		setAlignment(Pos.CENTER_LEFT);
		this.turnout = turnout;
		Label name = new Label(turnout.getName().get());
		name.setMinWidth(80);
		position.setMinWidth(90);
		position.setOnAction(event -> {
			turnout.setState(position.isSelected());
			mainApp.setSwitchState(turnout);
			updateSwitchStatus();
		});
		getChildren().addAll(name, position);
		updateSwitchStatus();
	}
	
	/**
	 * setSelected fires no action event, so a refresh from received state sends nothing.
	 */
	public void updateSwitchStatus() {
		position.setSelected(turnout.getState().get());
		position.setText(turnout.getState().get() ? "Abzweig" : "Gerade");
	}
}
