/*
 * Starts the server module by letting ModuleMain build a UIServer named "server" for its frame;
 * test queries the status of one fixed host and port through TSServer.
 */
package etm.server;

import etm.ModuleBase;
import etm.ModuleMain;
import etm.util.et.server.TSServer;

import javax.swing.JFrame;

/**
 * Main does the main. Duh ;)
 */
public class Main {

	public static void main(String args[]) {
        new ModuleMain(args) {
            protected ModuleBase construct(JFrame frame) {
                return new UIServer("server", frame);
            }
        };
	}

	// test method
	public static void test() {
		TSServer sv = new TSServer("ts.clan.example", 8770);
		sv.queryStatus();
	}
}
