import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.session.helpers.AbstractSession;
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
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals("kayttaja") && p.equals("salasana"));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		KeyPair kp = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
		avain = "localhost " + PublicKeyEntry.toString(kp.getPublic()) + "\n";
	}

	@AfterClass
	public static void pysayta() throws Exception {
		sshd.stop(true);
	}

	@Before
	public void uusiKoti() throws Exception {
		System.setProperty("user.home", koti.getRoot().getPath());
		Files.writeString(koti.newFolder(".ssh").toPath().resolve("known_hosts"), avain);
	}

	static final Callable<Object> MAIN = () -> { SSHTunneli.main(null); return null; };

	// ajaa työn omassa säikeessään ja vastaa sen dialogeihin: täyttää tekstikentän (null: jättää
	// sellaisenaan) ja painaa ensimmäistä nappia; viimeisen dialogin ikkunan se sulkee
	static JOptionPane[] aja(Callable<Object> tyo, String... vastaukset) throws Exception {
		FutureTask<Object> f = new FutureTask<>(tyo);
		new Thread(f).start();
		JOptionPane[] panet = new JOptionPane[vastaukset.length + 1];
		for (int i = 0; i < panet.length; i++) {
			JDialog d = null;
			while (d == null) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) d = (JDialog) w;
				// odotetaan myös löydetyn dialogin omat näyttämistapahtumat jonoon
				Thread.sleep(50);
			}
			JDialog dialogi = d;
			panet[i] = etsi(dialogi, JOptionPane.class);
			String teksti = i < vastaukset.length ? vastaukset[i] : null;
			boolean sulje = i == vastaukset.length;
			SwingUtilities.invokeAndWait(() -> {
				if (teksti != null) etsi(dialogi, JTextField.class).setText(teksti);
				if (sulje) dialogi.dispatchEvent(new WindowEvent(dialogi, WindowEvent.WINDOW_CLOSING));
				else etsi(dialogi, JButton.class).doClick();
			});
			while (dialogi.isShowing()) Thread.sleep(20);
		}
		f.get();
		return panet;
	}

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
	}

	@Test
	public void muistaa() throws Exception {
		aja(MAIN, "localhost:2202:22", "kayttaja", "salasana");
		assertFalse(new String(Files.readAllBytes(ini().toPath()), "ISO-8859-1").contains("salasana"));
		for (AbstractSession s : sshd.getActiveSessions()) s.close(true);
		while (true) {
			try { new Socket("localhost", 2202).close(); Thread.sleep(50); }
			catch (IOException e) { break; }
		}
		JOptionPane[] p = aja(MAIN, null, null, null);
		assertEquals("localhost:2202:22", p[0].getInitialSelectionValue());
		assertEquals("kayttaja", p[1].getInitialSelectionValue());
		assertEquals("SSH tunneli avattu. Sulje tunneli?", p[3].getMessage());
		assertEquals("SSH-2.0", banneri(2202));
	}

	@Test
	public void sulje() throws Exception {
		SSHTunneli t = new SSHTunneli();
		JOptionPane[] p = aja(() -> { t.avaa(); t.sulje(); return null; }, "localhost:2203:22", "kayttaja", "salasana");
		assertEquals("SSH tunneli suljettu.", p[3].getMessage());
		assertFalse(t.session.isConnected());
	}

	@Test
	public void epaonnistuu() throws Exception {
		for (String[] v : new String[][] { { "localhost:2204:22", "vaara" }, { "localhost", "salasana" } }) {
			String viesti = (String) aja(MAIN, v[0], "kayttaja", v[1])[3].getMessage();
			assertTrue(viesti, viesti.startsWith("SSH tunnelin avaaminen epäonnistui."));
			assertFalse(ini().exists());
		}
	}
}
