/*
 * Tests drive the tunnel program against an embedded SSH server on localhost port 22 that accepts
 * one user and password and allows all forwarding, answering its Swing dialogs from the test
 * thread. Each test gets a fresh temporary home whose known_hosts holds the server's host key. The
 * aja helper runs the work on its own thread, finds each showing dialog, fills its text field and
 * clicks its first button, and collects the option panes. A tunnel counts as open when the
 * forwarded local port returns the SSH banner.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Testit ajavat ohjelman omaa koodia oikeaa SSH-palvelinta (sshd-core) vasten portissa 22.
public class SSHTunneliTest {

	/**
	 * Started once for the whole class and shared by every test.
	 */
	static SshServer sshd;
	static String avain;

	@Rule
	public TemporaryFolder koti = new TemporaryFolder();

	@BeforeClass
	public static void kaynnista() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only this pair logs in, so the password "vaara" in epaonnistuu fails.
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals("kayttaja") && p.equals("salasana"));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		// Builds a known_hosts line "localhost <key>" from the generated host key, so host key
		// checking passes.
		KeyPair kp = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
		avain = "localhost " + PublicKeyEntry.toString(kp.getPublic()) + "\n";
		// System.exit päättää testissä vain työn säikeen
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			// System.exit in the worker becomes ThreadDeath, which MAIN catches so the FutureTask
			// ends normally; every other permission is allowed.
			public void checkExit(int tila) { throw new ThreadDeath(); }
		});
	}

	@AfterClass
	public static void pysayta() throws Exception {
		System.setSecurityManager(null);
		sshd.stop(true);
	}

	@Before
	public void uusiKoti() throws Exception {
		// A new home per test keeps one test's ssh2.ini from reaching the next.
		System.setProperty("user.home", koti.getRoot().getPath());
		Files.writeString(koti.newFolder(".ssh").toPath().resolve("known_hosts"), avain);
	}

	static final Callable<Object> MAIN = () -> { try { SSHTunneli.main(null); } catch (ThreadDeath e) {} return null; };
	/**
	 * A null answer leaves the dialog's text field as it is.
	 */
	static final String OK = null;
	FutureTask<Object> tyo;

	// ajaa uuden työn omassa säikeessään (null: jatkaa edellistä) ja vastaa sen dialogeihin: täyttää
	// tekstikentän (OK: jättää sellaisenaan) ja painaa ensimmäistä nappia; palauttaa dialogit, kun
	// seuraava jää auki tai työ loppuu
	JOptionPane[] aja(Callable<Object> uusi, String... vastaukset) throws Exception {
		// With null, keeps waiting on the previous tyo, so an earlier call must have started one.
		if (uusi != null) new Thread(tyo = new FutureTask<>(uusi)).start();
		// One extra slot for the dialog left open after the last answer, e.g. three answers make
		// p[3] the confirmation.
		JOptionPane[] panet = new JOptionPane[vastaukset.length + 1];
		for (int i = 0; ; i++) {
			JDialog d = null;
			while (d == null && !tyo.isDone()) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) d = (JDialog) w;
				// odotetaan myös löydetyn dialogin omat näyttämistapahtumat jonoon
				Thread.sleep(50);
			}
			if (d == null) {
				// Rethrows any failure of the work as ExecutionException.
				tyo.get();
				return panet;
			}
			JDialog dialogi = d;
			panet[i] = etsi(dialogi, JOptionPane.class);
			if (i == vastaukset.length) return panet;
			String teksti = vastaukset[i];
			// Swing components are changed on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				if (teksti != null) etsi(dialogi, JTextField.class).setText(teksti);
				etsi(dialogi, JButton.class).doClick();
			});
			while (dialogi.isShowing()) Thread.sleep(20);
		}
	}

	/**
	 * Depth-first; returns the first match in component order, or null.
	 */
	static <T> T etsi(Container c, Class<T> luokka) {
		for (Component k : c.getComponents()) {
			if (luokka.isInstance(k)) return luokka.cast(k);
			if (k instanceof Container) {
				T t = etsi((Container) k, luokka);
				if (t != null) return t;
			}
		}
		return null;
	}

	static String banneri(int port) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			// Seven bytes are the "SSH-2.0" start of the server's identification line.
			return new String(s.getInputStream().readNBytes(7));
		}
	}

	File ini() {
		return new File(koti.getRoot(), "ssh2.ini");
	}

	@Test
	public void avaa() throws Exception {
		JOptionPane[] p = aja(MAIN, "localhost:2201:22", "kayttaja", "salasana");
		assertEquals("SSH tunneli avattu. Sulje tunneli?", p[3].getMessage());
		assertEquals("SSH-2.0", banneri(2201));
		aja(null, OK, OK);
	}

	@Test
	public void muistaa() throws Exception {
		aja(MAIN, "localhost:2202:22", "kayttaja", "salasana", OK, OK);
		// The saved settings must not hold the password in plain text.
		assertFalse(new String(Files.readAllBytes(ini().toPath()), "ISO-8859-1").contains("salasana"));
		// Second run accepts the remembered values as shown.
		JOptionPane[] p = aja(MAIN, OK, OK, OK);
		assertEquals("localhost:2202:22", p[0].getInitialSelectionValue());
		assertEquals("kayttaja", p[1].getInitialSelectionValue());
		assertEquals("SSH tunneli avattu. Sulje tunneli?", p[3].getMessage());
		assertEquals("SSH-2.0", banneri(2202));
		aja(null, OK, OK);
	}

	@Test
	public void sulje() throws Exception {
		SSHTunneli t = new SSHTunneli();
		JOptionPane[] p = aja(() -> { t.avaa(); t.sulje(); return null; }, "localhost:2203:22", "kayttaja", "salasana", OK);
		assertEquals("SSH tunneli suljettu.", p[3].getMessage());
		assertFalse(t.session.isConnected());
	}

	@Test
	public void epaonnistuu() throws Exception {
		// One case has a wrong password, the other a tunnel spec with no ports.
		for (String[] v : new String[][] { { "localhost:2204:22", "vaara" }, { "localhost", "salasana" } }) {
			String viesti = (String) aja(MAIN, v[0], "kayttaja", v[1], OK)[3].getMessage();
			assertTrue(viesti, viesti.startsWith("SSH tunnelin avaaminen epäonnistui."));
			// A failed attempt must not save settings.
			assertFalse(ini().exists());
		}
	}
}
