/*
 * Holds one locomotive's state for the JavaFX client as observable properties, so views can listen
 * to them and controllers can change them. Name, maerklinID and image are set by the constructor
 * but returned as the live properties, so a caller can still change them. Speed starts at 0 and
 * direction at true (forward). Each setter only sets the matching property, which notifies its
 * listeners.
 */
package gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Engine {

	private final StringProperty name;
	private final IntegerProperty maerklinID;
	private final StringProperty image;
	private final IntegerProperty speed = new SimpleIntegerProperty(0);
	// true: vorwärts, false: rückwärts
	private final BooleanProperty direction = new SimpleBooleanProperty(true);
	
	public Engine(String name, int maerklinID, String image) {
		this.name = new SimpleStringProperty(name);
		this.maerklinID = new SimpleIntegerProperty(maerklinID);
		this.image = new SimpleStringProperty(image);
	}
	
	public StringProperty getName() {
		return name;
	}
	
	public IntegerProperty getMaerklinID() {
		return maerklinID;
	}
	
	public StringProperty getImage() {
		return image;
	}
	
	public IntegerProperty getSpeed() {
		return speed;
	}
	
	public void setSpeed(int speed) {
		this.speed.set(speed);
	}
	
	public BooleanProperty getDirection() {
		return direction;
	}
	
	public void setDirection(boolean direction) {
		this.direction.set(direction);
	}
}
