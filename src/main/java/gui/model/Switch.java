/*
 * Holds one turnout's state for the JavaFX client as observable properties. Name and maerklinID
 * come from the constructor, and state starts at true (position 0). The controller property stays
 * empty until a view stores the node that shows this switch there, so code holding the model can
 * reach that control and refresh it. Getters return the live properties, and setState only sets
 * the value.
 */
package gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

public class Switch {

	private final StringProperty name;
	private final IntegerProperty maerklinID;
	// true: Stellung 0 (Abzweig), false: Stellung 1 (gerade)
	private final BooleanProperty state = new SimpleBooleanProperty(true);
	// the control that shows this switch
	private final ObjectProperty<Node> controller = new SimpleObjectProperty<>();
	
	public Switch(String name, int maerklinID) {
		this.name = new SimpleStringProperty(name);
		this.maerklinID = new SimpleIntegerProperty(maerklinID);
	}
	
	public StringProperty getName() {
		return name;
	}
	
	public IntegerProperty getMaerklinID() {
		return maerklinID;
	}
	
	public BooleanProperty getState() {
		return state;
	}
	
	public void setState(boolean state) {
		this.state.set(state);
	}
	
	public ObjectProperty<Node> getController() {
		return controller;
	}
}
