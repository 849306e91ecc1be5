/*
 * Runs a JavaFX client that drives a model railway over a TCP socket: the constructor builds the
 * engine, switch and turntable models, and start loads the root layout and then four tab panes
 * whose controllers call back into this class. Each user action becomes a six-byte frame written
 * to the shared output stream, and only while connectionEstablished is set. The frame is 0xFE, a
 * two-byte ID, a command byte and two argument bytes. Connecting runs on a two-thread daemon pool:
 * one task opens the socket and waits, while the other reads five-byte status datagrams, writes
 * them into the models and refreshes the views on the FX thread.
 */
package gui;

import gui.model.Engine;
import gui.model.Settings;
import gui.model.Switch;
import gui.view.EngineController;
import gui.view.RootLayoutController;
import gui.view.SettingsController;
import gui.view.SwitchControl;
import gui.view.SwitchListController;
import gui.view.TurntableController;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.xml.bind.DatatypeConverter;

public class MainApp extends Application {

	private Stage primaryStage;
	private BorderPane rootLayout;
	private RootLayoutController rootController;
	
	private AnchorPane enginePane;
	private AnchorPane turntablePane;
	private AnchorPane settingsPane;
	private AnchorPane switchListPane;
	private EngineController engineController;
	private SwitchListController switchListController;
	private TurntableController turntableController;
	private Settings configuration;
	private SettingsController settingsController;
	
	/**
	 * Filled by initTabs before rootController.loadTabs is called.
	 */
	private ObservableList<Tab> tabs = FXCollections.observableArrayList();
	private ObservableList<Switch> switches = FXCollections.observableArrayList();
	private ObservableList<Engine> engines = FXCollections.observableArrayList();
	
	private Switch turntable;
	
	private Socket client; 
	private InputStream in;
	private OutputStream out;
	
	// daemon threads: closing the window ends the client, connected or not
	final ExecutorService UTILITY_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
		// Two threads hold the connection task and the reader it starts; another submit while both
		// run waits in the pool queue.
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	
	/**
	 * Every send method checks this first, so commands issued while disconnected are dropped
	 * without a message.
	 */
	private Boolean connectionEstablished = false;
	/**
	 * Decides which of the two emergencyStop frames goes out next; set true on connect and false
	 * on disconnect.
	 */
	private Boolean running = false;
	
	public ObservableList<Tab> getTabs() {
		return tabs;
	}
	public ObservableList<Engine> getEngines() {
		return engines;
	}
	
	public ObservableList<Switch> getSwitches() {
		return switches;
	}
	
	public MainApp() {
		configuration = new Settings();
		
		engines.add(new Engine("ICE", 2,"res/ICE 1.png"));
		engines.add(new Engine("Dampflok", 16389, "res/BR 86.png"));
		engines.add(new Engine("Reichsbahn", 16391, "res/E 50.png"));
		
		// Creates ten switches, Weiche 4 to Weiche 15 without 7 and 11; the IDs keep the gap, so
		// Weiche 4 gets 12291, Weiche 8 gets 12295 and Weiche 15 gets 12302.
		for (int i=4;i<=15;i++) {
			if (i!=11 && i!=7) {
				switches.add(new Switch("Weiche "+i, 12291+(i-4)));
			}
		}
		
		turntable = new Switch("Drehteller", 12514);
	}
	
	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle("Märklin Control Client");
		this.primaryStage.getIcons().add(new Image("file:res/BO.png"));
		
		// The root layout must exist first, because initTabs ends with rootController.loadTabs and
		// setStatus goes through rootController.
		initRootLayout();
		
		initTabs();
	}

	public void initRootLayout() {
		try {
			// Load root layout from fxml file.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/RootLayout.fxml"));
			rootLayout = loader.load();
			
			rootController = loader.getController();
			rootController.setMainApp(this);
			
			// Show the scene containing the root layout.
			Scene scene = new Scene(rootLayout);
			primaryStage.setScene(scene);
			primaryStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void initTabs() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/Engine.fxml"));
			enginePane = loader.load();
			engineController = loader.getController();
			engineController.setMainApp(this);

			FXMLLoader switchLoader = new FXMLLoader();
			switchLoader.setLocation(MainApp.class.getResource("view/SwitchList.fxml"));
			switchListPane = switchLoader.load();
			switchListController = switchLoader.getController();
			switchListController.setMainApp(this);
			switchListController.setSwitchControls();
			
			FXMLLoader turntableLoader = new FXMLLoader();
			turntableLoader.setLocation(MainApp.class.getResource("view/Turntable.fxml"));
			turntablePane = turntableLoader.load();
			turntableController = turntableLoader.getController();
			turntableController.setMainApp(this);
			
			FXMLLoader settingsLoader = new FXMLLoader();
			settingsLoader.setLocation(MainApp.class.getResource("view/Settings.fxml"));
			settingsPane = settingsLoader.load();
			settingsController = settingsLoader.getController();
			settingsController.setMainApp(this);
			// EstablishConnection later reads the host and port from this same Settings object.
			settingsController.setSettings(configuration);
			
			tabs.add(new Tab("Loks", enginePane));
			tabs.add(new Tab("Weichen", switchListPane));
			tabs.add(new Tab("Drehteller", turntablePane));
			tabs.add(new Tab("Einstellungen", settingsPane));
			
			rootController.loadTabs();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setStatus(String s) {
		rootController.setStatus(s);
	}
	
	
	
	public Stage getPrimaryStage() {
		return primaryStage;
	}

	public static void main(String[] args) {
		launch(args);
	}
	
	/**
	 * Sends the emergency frame, then zeroes every local engine speed and shows NOTAUS whether or
	 * not a connection exists.
	 */
	public void emergencyStopHandler() {
		emergencyStop();
		for (Engine e : engines) {
			e.setSpeed(0);
		}
		engineController.updateEngineStatus();
		setStatus("NOTAUS");
	}
	
	/**
	 * Alternates on each call: with running set it sends command byte 0x00 and clears running,
	 * otherwise it sends 0x01 and sets running; the ID and argument bytes stay zero.
	 */
	public void emergencyStop() {
		if (connectionEstablished) {
			try {
				if (running) {
					byte[] command = new byte[6];
					command[0] = (byte) 0xFE;
					command[3] = (byte) 0x00;
					out.write(command);
					running = false;
				} else {
					byte[] command = new byte[6];
					command[0] = (byte) 0xFE;
					command[3] = (byte) 0x01;
					out.write(command);
					running = true;
				}

			} catch (Exception e) {
				setStatus("Error at: emergencyStop");
				e.printStackTrace();
			}
		}
	}
	
	public Boolean getConnectionEstablished() {
		return connectionEstablished;
	}
	
	public void setEngineDirection(Engine e) {
		if (connectionEstablished) {
		 try {   
		  // true is sent as argument 1 and false as 2; parseDatagram reads 1 back as true.
		  int direction = e.getDirection().get() ? 1 : 2;
		  byte[] command = new byte[6];
		  command[0] = (byte) 0xFE;
		  // Splits the ID into a high and a low byte; for 16389 this gives 16389/256 = 64 (0x40)
		  // and 16389%256 = 5.
		  command[1] = (byte) ((e.getMaerklinID().get()/256)%256);
		  command[2] = (byte) ((e.getMaerklinID().get())%256);
		  command[3] = (byte) 0x06;
		  command[4] = (byte) direction;
		  command[5] = (byte) 0;
		  out.write(command);
         
		 }catch (Exception ex) {
		  setStatus("Error at: engineSetDirectionRight");
		  ex.printStackTrace();
		 }
		}
	}
	
	public void setEngineSpeed(Engine e) {
		if (connectionEstablished) {
			try {
				int speed = e.getSpeed().get();
				byte[] command = new byte[6];
				command[0] = (byte) 0xFE;
				command[1] = (byte) ((e.getMaerklinID().get()/256)%256);
				command[2] = (byte) ((e.getMaerklinID().get())%256);
				command[3] = (byte) 0x03;
				// Speed goes big-endian into the two argument bytes, so 300 is sent as 1 and 44.
				command[4] = (byte) ((speed/256)%256);
				command[5] = (byte) (speed%256);
				out.write(command);
			} catch (Exception e1) {
				setStatus("engineSetSpeed");
				e1.printStackTrace();
			}
		}
	}
	
	public void setSwitchState(Switch s) {
		if (connectionEstablished) {
			try {
				// true is sent as 0 and false as 1, matching parseDatagram, which reads anything
				// other than 1 as true.
				int state = s.getState().get() ? 0 : 1;
				byte[] command = new byte[6];
				command[0] = (byte) 0xFE;
				command[1] = (byte) ((s.getMaerklinID().get()/256)%256);
				command[2] = (byte) ((s.getMaerklinID().get())%256);
				command[3] = (byte) 0x08;
				command[4] = (byte) state;
				command[5] = (byte) 0;
				out.write(command);
			} catch (Exception e) {
				setStatus("Error at: setSwitchState");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses command byte 0x08, as setSwitchState does, aimed at the turntable ID 12514 with
	 * argument 0; turntableTurnCCW sends argument 1.
	 */
	public void turntableTurnCW() {
		if (connectionEstablished) {
			try {
				byte[] command = new byte[6];
				command[0] = (byte) 0xFE;
				command[1] = (byte) ((turntable.getMaerklinID().get()/256)%256);
				command[2] = (byte) ((turntable.getMaerklinID().get())%256);
				command[3] = (byte) 0x08;
				command[4] = (byte) 0;
				command[5] = (byte) 0;
				out.write(command);
			} catch (Exception e) {
				setStatus("Error at: turntableTurnCW");
				e.printStackTrace();
			}
		}
	}
	
	public void turntableTurnCCW() {
		if (connectionEstablished) {
			try {
				byte[] command = new byte[6];
				command[0] = (byte) 0xFE;
				command[1] = (byte) ((turntable.getMaerklinID().get()/256)%256);
				command[2] = (byte) ((turntable.getMaerklinID().get())%256);
				command[3] = (byte) 0x08;
				command[4] = (byte) 1;
				command[5] = (byte) 0;
				out.write(command);
			} catch (Exception e) {
				setStatus("Error at: turntableTurnCCW");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works as a toggle: when connected it sends a frame with command byte 0xFF, closes the socket
	 * and clears both flags on the calling thread; otherwise it queues an EstablishConnection
	 * task, so the caller does not block on the connect.
	 */
	public void establishConnection() {
		if (connectionEstablished) {
			try {
				byte[] poison = new byte[6];
				poison[0] = (byte) 0xFE;
				poison[3] = (byte) 0xFF;
				out.write(poison);
				// Closing here makes c.isClosed() true in the wait loop, so the connection task
				// ends without its own status reset.
				client.close();
				connectionEstablished = false;
				running = false;
				settingsController.updateSettingsStatus();
			} catch (Exception e) {
				setStatus("Error at: establishConnection (shutting down connection");
				e.printStackTrace();
			}
		} else {
				UTILITY_THREAD_EXECUTOR.submit(new EstablishConnection(this));
		}
	}
	
	class EstablishConnection implements Runnable {

		private final MainApp CONTROLLER_INSTANCE;
		
		EstablishConnection(final MainApp controllerInstance) {
			this.CONTROLLER_INSTANCE = controllerInstance;
		}
		
		@Override
		public void run() {
			Thread.yield();
			// Checked again because the task may have waited in the pool queue while a connection
			// was made.
			if (!connectionEstablished) {
				// try-with-resources closes the socket as soon as the wait loop below ends,
				// whatever ended it.
				try(Socket c = new Socket(((InetSocketAddress) configuration.getSocketAddress().get()).getHostName(), 
				((InetSocketAddress) configuration.getSocketAddress().get()).getPort())) {
						client = c;
						client.setKeepAlive(true);
						client.setReuseAddress(true);

						in = client.getInputStream();
						out = client.getOutputStream();
						connectionEstablished = true;
						
						running = true;
						
						// The reader takes the second pool thread; its Future lets the wait loop
						// notice when it stops, for example at end of stream or on a framing
						// error.
						Future<?> update = UTILITY_THREAD_EXECUTOR.submit(new UpdateFunctionality(CONTROLLER_INSTANCE, in));

						// Status text and the settings view are touched only through
						// Platform.runLater, because this task is not on the FX thread.
						Platform.runLater(new Runnable() {
							public void run() {
								CONTROLLER_INSTANCE.setStatus("Verbindung zu " + client.getRemoteSocketAddress() + " aufgebaut!");
								settingsController.updateSettingsStatus();
							}
						});
						// Polls every 100 ms and stops when a disconnect clears the flag, when the
						// socket is closed, or when the reader task finishes.
						while (connectionEstablished && !c.isClosed() && !update.isDone()) {
							Thread.sleep(100);
						}
						if (!c.isClosed()) {
							// the server closed the connection or it broke
							Platform.runLater(new Runnable() {
								public void run() {
									connectionEstablished = false;
									running = false;
									settingsController.updateSettingsStatus();
								}
							});
						}
				} catch (Exception e) {
					// A connect failure, such as an unreachable host, is reported in the status
					// bar.
					Platform.runLater(new Runnable() {
						public void run() {
							CONTROLLER_INSTANCE.setStatus("Error at: establishConnection (establishing connection");
						}
					});
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Reader loop: blocks for input, scans the buffered bytes for 0xFE markers followed by
	 * five-byte datagrams, applies each datagram to the models and schedules a view refresh.
	 */
	class UpdateFunctionality implements Runnable {

		private final MainApp CONTROLLER_INSTANCE;
		private final BufferedInputStream INPUT_STREAM;
		
		UpdateFunctionality(final MainApp controllerInstance, InputStream inputStream) {
			this.CONTROLLER_INSTANCE = controllerInstance;
			// The buffer is what allows mark(1) and reset on the socket stream in run.
			this.INPUT_STREAM = new BufferedInputStream(inputStream, 128);
		}
		
		/**
		 * Byte layout is ID high, ID low, speed high, speed low and a flag; bytes 0x40 0x05 give
		 * ID 64*256+5 = 16389. The &0xFF undoes sign extension, since a Java byte 0xFE reads as
		 * -2.
		 */
		public void parseDatagram(byte[] datagram) {
			System.out.println("2:     " + DatatypeConverter.printHexBinary(datagram));
			if (datagram.length < 5) {
				setStatus("Error while updating!");
				return;
			}
			for (Engine e : engines) {
				if (e.getMaerklinID().get() == ((datagram[0]&0xFF)*256 + (datagram[1]&0xFF))) {
					int speed = (datagram[2]&0xFF)*256+(datagram[3]&0xFF);
					// For engines only a flag of 1 means true, the opposite reading from switches
					// below.
					boolean direction = datagram[4] == 1;
					if (speed != e.getSpeed().get()) {
						e.setSpeed(speed);
					}
					if (direction != e.getDirection().get()) {
						e.setDirection(direction);
					}
					if (e.equals(engineController.getSelectedEngine())) {
					}
				}
			}
			for (Switch s : switches) {
				if (s.getMaerklinID().get() == ((datagram[0]&0xFF)*256 + (datagram[1]&0xFF))) {
					boolean state = datagram[4] != 1;
					if (state != s.getState().get()) {
						s.setState(state);
					}
				}
			}
		}
		
		/**
		 * Must run on the FX thread, and each switch's controller property must already hold a
		 * SwitchControl, so it depends on initTabs having run.
		 */
		public void updateGUI() {
				engineController.updateEngineStatus();
				for (Switch s: switches) {
					((SwitchControl)s.getController().get()).updateSwitchStatus();
				}
		}
		
		@Override
		public void run() {
			// inputMessage is a ring indexed by inCounter%128; datagram is reused for every parsed
			// message.
			byte[] inputMessage = new byte[128];
			byte[] datagram = new byte[5];
			try {
				while (connectionEstablished) {
					// Waits for the next byte; -1: the server closed the connection
					INPUT_STREAM.mark(1);
					if (INPUT_STREAM.read() < 0) {
						throw new Exception("Connection closed by server!");
					}
					// reset puts the peeked byte back so the scan below sees it.
					INPUT_STREAM.reset();
					// Counts 0xFE marker bytes in a row and data bytes after them
					int markerCount = 0;
					int dataCount = 0;
					int inCounter = 0;
					// rolling turns true once two markers in a row have been read; data bytes
					// before that are skipped, so a stream joined mid-message waits for the next
					// frame start.
					boolean rolling = false;
					// Consumes only bytes that are already available, and stops after five markers
					// in a row.
					while (INPUT_STREAM.available() > 0 && markerCount < 5) {
						inputMessage[inCounter%128] = (byte) INPUT_STREAM.read();
						if (markerCount == 2) {
							rolling = true;
						}
						// A 0xFE arriving as the fifth data byte counts as data, so a last value
						// byte equal to 0xFE does not break the frame.
						if (inputMessage[inCounter%128] == (byte) 0xFE && dataCount != 4) {
							markerCount++;
							dataCount = 0;
						} else {
							markerCount = 0;
							dataCount++;
							if (dataCount == 5 && rolling) {
								dataCount = 0;
								for (int i = 0; i<5; i++) {
									// Copies the last five bytes out of the ring; with inCounter
									// 130 it reads indices 126, 127, 0, 1 and 2.
									datagram[i] = inputMessage[(inCounter-5+i+1)%128];
								}
								System.out.println("1:     " + DatatypeConverter.printHexBinary(datagram));
								parseDatagram(datagram);
							} else if (dataCount > 5 && rolling) {
								// A run of data bytes past five while rolling ends the reader with
								// an exception, which the connection task then sees through the
								// Future.
								throw new Exception("Wrong data-update-format!");
							}
						}
						inCounter++;
					}
					// Bytes left after five markers are discarded, so the next pass starts on
					// fresh input.
					while (INPUT_STREAM.available() != 0) {
						INPUT_STREAM.read();
					}
					Platform.runLater(new Runnable() {
                        public void run() {
                            updateGUI();
                        }
                    });
                    // The 50 ms pause limits how often views are refreshed.
                    Thread.sleep(50);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Platform.runLater(new Runnable() {
					public void run() {
						// Shows no message when a disconnect cleared the flag first.
						if (connectionEstablished) {
							CONTROLLER_INSTANCE.setStatus("Error while updating!");
						}
					}
				});
			}
		}
		
	}
}
