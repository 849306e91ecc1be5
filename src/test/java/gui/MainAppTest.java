/*
 * Runs a real MainApp on the JavaFX thread against a local ServerSocket on the server's side. The
 * tests check the 6-byte commands the controls send, check that an update burst reaches the
 * controls without being echoed, and check that failed or dropped connections still let the app
 * reconnect. All tests share one app and one peer socket, so each test ends disconnected to give
 * the next one a clean start.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.view.SwitchControl;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainAppTest {

	static MainApp app;
	static ServerSocket peer;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port, and the 5 s accept timeout makes a missing connect fail
		// instead of hanging.
		peer = new ServerSocket(0);
		peer.setSoTimeout(5000);
		Platform.startup(() -> {});
		fx(() -> {
			app = new MainApp();
			app.start(new Stage());
		});
	}

	/**
	 * Runs r on the FX thread and blocks until it finishes; get rethrows a failure wrapped in
	 * ExecutionException, so a failing assertion inside still fails the test.
	 */
	static void fx(Runnable r) throws Exception {
		FutureTask<Void> task = new FutureTask<>(r, null);
		Platform.runLater(task);
		task.get();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more so that a timeout
	 * fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Tab -1 searches the whole scene, and any other value searches one tab's content; the tabs
	 * used are 0 engines, 2 turntable and 3 settings.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Node> T find(int tab, String id) {
		Node pane = tab < 0 ? app.getPrimaryStage().getScene().getRoot() : app.getTabs().get(tab).getContent();
		return (T) pane.lookup(id);
	}

	static void pressConnect(int port) throws Exception {
		fx(() -> {
			((TextField) find(3, "#host")).setText("localhost");
			((TextField) find(3, "#port")).setText(String.valueOf(port));
			((ButtonBase) find(3, "#connect")).fire();
		});
	}

	/**
	 * Returns the peer's end of the app's connection, with a 5 s read timeout, once the app
	 * reports it is established.
	 */
	static Socket connect() throws Exception {
		pressConnect(peer.getLocalPort());
		Socket s = peer.accept();
		s.setSoTimeout(5000);
		waitFor(app::getConnectionEstablished);
		return s;
	}

	/**
	 * The same button disconnects, and the app must first send the end command FE 00 00 FF 00 00.
	 */
	static void disconnect(Socket s) throws Exception {
		fx(() -> ((ButtonBase) find(3, "#connect")).fire());
		assertEquals("FE0000FF0000", read(s.getInputStream()));
		waitFor(() -> !app.getConnectionEstablished());
	}

	static String read(InputStream in) throws Exception {
		return HexFormat.of().withUpperCase().formatHex(in.readNBytes(6));
	}

	/**
	 * Finds the toggle through the switch's controller property, which SwitchListController
	 * filled.
	 */
	static ToggleButton turnout(int i) {
		return (ToggleButton) ((SwitchControl) app.getSwitches().get(i).getController().get()).lookup(".toggle-button");
	}

	@Test
	void controlsSendTheirCommands() throws Exception {
		try (Socket s = connect()) {
			InputStream in = s.getInputStream();
			fx(() -> {
				((ChoiceBox<?>) find(0, "#engineBox")).getSelectionModel().select(1);
				((Slider) find(0, "#speed")).setValue(500);
			});
			// Engine index 1 has ID 0x4005, and speed 500 is 0x01F4, sent after code 03;
			// unchecking direction then sends 02 (backward).
			assertEquals("FE40050301F4", read(in));
			fx(() -> ((CheckBox) find(0, "#direction")).fire());
			assertEquals("FE4005060200", read(in));
			fx(() -> turnout(0).fire());
			// The turnout starts selected, so firing it clears the toggle and sends position 01.
			assertEquals("FE3003080100", read(in));
			fx(() -> ((ButtonBase) find(2, "#turnCW")).fire());
			assertEquals("FE30E2080000", read(in));
			fx(() -> ((ButtonBase) find(2, "#turnCCW")).fire());
			assertEquals("FE30E2080100", read(in));
			fx(() -> ((ButtonBase) find(-1, "#emergencyStop")).fire());
			assertEquals("FE0000000000", read(in));
			disconnect(s);
		}
	}

	@Test
	void updateBurstReachesTheView() throws Exception {
		try (Socket s = connect()) {
			fx(() -> ((ChoiceBox<?>) find(0, "#engineBox")).getSelectionModel().select(2));
			// Reichsbahn: speed 300, backward; Weiche 15: position 1
			s.getOutputStream().write(HexFormat.of().parseHex("FEFE4007012C02FEFE300E000001"));
			// Expected: index 2 (0x4007) at 0x012C = 300 going backward, and the tenth switch,
			// 0x300E, at position 1, shown as Gerade.
			waitFor(() -> ((Slider) find(0, "#speed")).getValue() == 300
					&& !((CheckBox) find(0, "#direction")).isSelected()
					&& turnout(9).getText().equals("Gerade"));
			// Gives any echo time to arrive before the stream is checked.
			Thread.sleep(200);
			assertEquals(0, s.getInputStream().available(), "an update must not be sent back as a command");
			disconnect(s);
		}
	}

	@Test
	void failedConnectShowsErrorAndConnectWorksAgain() throws Exception {
		int closedPort;
		// Opening and then closing a socket yields a port that is most likely unused, so the
		// connect is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		pressConnect(closedPort);
		waitFor(() -> ((Label) find(-1, "#status")).getText().startsWith("Error at: establishConnection"));
		// Two rounds show the app recovering both from the failure and from its own disconnect.
		disconnect(connect());
		disconnect(connect());
	}

	@Test
	void serverClosingTheConnectionResetsTheClient() throws Exception {
		connect().close();
		waitFor(() -> !app.getConnectionEstablished() && ((ButtonBase) find(3, "#connect")).getText().equals("Verbinden"));
		disconnect(connect());
	}
}
