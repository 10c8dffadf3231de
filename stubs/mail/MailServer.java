// Stands in for the SMTP server that syscfg's SMTP settings point at: GreenMail (Maven Central) on localhost, with POP3 to read what arrived.
package mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts GreenMail: SMTP on the first port (default 3025), POP3 on the second (default 3110).
 * Every recipient gets a mailbox when mail arrives for it; read it over POP3 with login and password both the address.
 */
public class MailServer {

	/** starts GreenMail in this JVM (as the tests do); port 0 picks a free port */
	public static GreenMail start(int smtpPort, int pop3Port) {
		ServerSetup smtp = new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		ServerSetup pop3 = new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3);
		GreenMail greenMail = new GreenMail(new ServerSetup[] { smtpPort == 0 ? smtp.dynamicPort() : smtp, pop3Port == 0 ? pop3.dynamicPort() : pop3 });
		greenMail.start();
		return greenMail;
	}

	public static void main(String[] args) throws InterruptedException {
		int smtpPort = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
		int pop3Port = args.length > 1 ? Integer.parseInt(args[1]) : 3110;
		GreenMail greenMail = start(smtpPort, pop3Port);
		Runtime.getRuntime().addShutdownHook(new Thread(greenMail::stop));
		System.out.println("GreenMail: SMTP localhost:" + greenMail.getSmtp().getPort() + ", POP3 localhost:" + greenMail.getPop3().getPort());
		Thread.currentThread().join();
	}
}
