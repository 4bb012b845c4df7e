/*
 * Opens an SSH local port forward with JSch, asking for host, ports, user and password through
 * Swing dialogs that are prefilled from a file in the user's home written on an earlier run. avaa
 * first loads stored entries through haeTiedot, then prompts, connects the shared session field
 * and rebuilds tiedot. main saves tiedot to that file after a successful open and offers to close
 * the tunnel, which sulje does by disconnecting the same session.
 */
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SSHTunneli {

	Session session;
	
	String user = "";
	String password;
	String host = "";
	int port = 22;
		
	/**
	 * Keeps five entries in fixed order: user, password, host, local port, remote port; avaa reads
	 * them by index 0 to 4.
	 */
	ArrayList<String> tiedot = new ArrayList<String>();
	String suola = "asdfghjkl-lkjhgfdsa";
	
	public void avaa() throws Exception{
		
		haeTiedot();
		
		// salasanaruudun panelin valmistelua
		JPanel panel = new JPanel();
        JLabel label = new JLabel("Anna salasana:");
        JPasswordField pass = new JPasswordField(20);
        panel.add(label);
        panel.add(pass);
        String[] options = new String[]{"OK", "Cancel"};					
		
		try{
			String[] conn; 
			
			// jos vanhoja tietoja on, luetaan ne
			if (tiedot.size() > 0) {
				// A non-empty list is taken to hold all five entries; the answer splits into host,
				// local port and remote port, e.g. "srv:8080:80" gives ["srv","8080","80"].
				conn = JOptionPane.showInputDialog("Host:locPort:remPort",
						tiedot.get(2) + ":" + tiedot.get(3) + ":" + tiedot.get(4)).split( ":" );
				user = JOptionPane.showInputDialog("Anna käyttäjätunnus:", tiedot.get(0));
				pass.setText(tiedot.get(1));
			}
			
			// muuten pyydetään uudet
			else {
				conn = JOptionPane.showInputDialog("Host:locPort:remPort").split( ":" );
				user = JOptionPane.showInputDialog("Anna käyttäjätunnus:");
			}
			
			// luetaan pyydetty salasana
			int option = JOptionPane.showOptionDialog(null, panel, "Input",
	                      JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
	                      null, options, options[0]);
			// On Cancel or a closed dialog, password keeps its previous value, which is null on a
			// first run.
			if(option == 0) {
				char[] passw = pass.getPassword();
				password = new String(passw);
			}
			
			
			
			host = conn[0];
            // A non-numeric or missing part throws here, and main reports it in its failure
            // dialog.
            int locPort = Integer.parseInt( conn[1] );
            int remPort = Integer.parseInt( conn[2] );
            String remHost = "localhost";
           
            // avataan SSH tunneli
            
            JSch jsch = new JSch();
            // The server's host key is checked against the user's own known_hosts file.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            session = jsch.getSession( user, host, port );
            session.setPassword( password );
            // The forward is registered before connect, and its remote end is localhost as seen
            // from the SSH server.
            session.setPortForwardingL(locPort, remHost, remPort);
            session.connect();
            
            // kirjoitetaan uudet käyttäjän syöttämät tiedot muistiin
            // ArrayListiin
            tiedot.clear();
            // Runs only after connect succeeds, so a failed attempt leaves the loaded values. Each
            // value is reversed then wrapped: "joe" becomes suola + "eoj" + suola.
            tiedot.add(suolaa(kaanna(user)));
            tiedot.add(suolaa(kaanna(password)));
            tiedot.add(suolaa(kaanna(host)));
            tiedot.add(suolaa(kaanna(Integer.toString(locPort))));
            tiedot.add(suolaa(kaanna(Integer.toString(remPort))));
            
		} catch (Exception e) {
			throw e;
		}
	}
	
	// kääntää parametrina saadun merkkijonon
	private String kaanna(String teksti) {
		StringBuilder sb = new StringBuilder();
		sb.append(teksti);
		return sb.reverse().toString();
	}
	
	// lisää salasuolan parametrina saadun merkkijonon alkuun ja loppuun
	private String suolaa(String teksti) {
		return (suola + teksti + suola);
	}
	
	// hakee muistissa olevat tiedot aikaisemmista yhteyksistä
	private void haeTiedot() {
		try (FileInputStream fis = new FileInputStream(System.getProperty("user.home") + "/ssh2.ini");
		   ObjectInputStream ois = new ObjectInputStream(fis)) {
		   ArrayList<String> t = (ArrayList<String>) ois.readObject();
		   for (int i = 0; i < t.size(); i++) {
			   // Undoes suolaa and kaanna in reverse order, removing every occurrence of suola
			   // before reversing back.
			   tiedot.add(
					   kaanna(t.get(i)
							   .replace(this.suola, "")));
		   }
		}
		catch (ClassNotFoundException | ClassCastException | IOException e) {}
		
	}
		
	public void sulje() {
		try {
			if(session.isConnected()){
				session.disconnect();
				JOptionPane.showMessageDialog(null, "SSH tunneli suljettu.");
			}
	    }
		catch (Exception e) {
	    	JOptionPane.showMessageDialog(null, "SSH tunnelin sulkeminen epäonnistui.");
	    	e.printStackTrace();
	    }		
	}
	
    public static void main(String[] args) {
    	
    	SSHTunneli tunneli = new SSHTunneli();
    	
    	try {
    		tunneli.avaa();

		    // tallennetaan käyttäjän syöttämät tiedot myös tallennustiedostoon
		    FileOutputStream fos = new FileOutputStream(System.getProperty("user.home") + "/ssh2.ini");
		    ObjectOutputStream oos = new ObjectOutputStream(fos);
		    oos.writeObject(tunneli.tiedot);
		    oos.close();
	    
		    // With DEFAULT_OPTION the result is OK (0) or closed (-1); neither equals NO_OPTION,
		    // so both close the tunnel and exit.
		    if (JOptionPane.showConfirmDialog(null, 
					"SSH tunneli avattu. Sulje tunneli?", "SSH tunneli", 
						JOptionPane.DEFAULT_OPTION) != JOptionPane.NO_OPTION ) {
		    	tunneli.sulje();
		    	System.exit(0);
		    }
		    
    	} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "SSH tunnelin avaaminen epäonnistui.\n[" + e.getMessage()+ "]");
		}
    		
              
	    
    }
}
