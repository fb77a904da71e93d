/*
 * Starts the stats application by handing the command-line arguments to a ModuleMain whose module
 * is a UIStats bound to the frame. A private test routine attaches a ConsoleParser to a LogSpy,
 * tracks the console, then reads the resulting session file back and prints each map's event
 * count.
 */
package etm.stats;

import etm.ModuleBase;
import etm.ModuleMain;
import etm.util.et.console.LogSpy;
import etm.util.et.stats.ConsoleParser;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.UnknownEvent;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Main class. Quite self explanatory...
 */
public class Main {
	/**
	 * Entry point. Simply initializes the main frame.
	 * @param args the command line args
	 */
	public static void main(String[] args) {
		new ModuleMain(args) {
			// The anonymous subclass only overrides construct, passing the frame to a new UIStats
			// named "stats".
			protected ModuleBase construct(JFrame frame) {
				return new UIStats("stats", frame);
			}
		};
	}
	
	
	private static void test() {
		LogSpy spy = new LogSpy("noquarter2.log");
		spy.addConsoleListener(new ConsoleParser("stats\\test.dat"));
		spy.loadSpy();
		spy.trackConsole();
		spy.unloadSpy();
		// Reads back the same path given to the ConsoleParser, once tracking and unloading are
		// done.
		Session s = Session.readSession("stats\\test.dat");
		Vector maps = s.getMaps();
		for (int i=0; i<maps.size(); i++) {
			etm.util.et.stats.Map m = (etm.util.et.stats.Map) maps.get(i);
			System.out.println("**********");
			System.out.println("MAP : "+m.getMapName());
			System.out.println("Events : "+m.getEvents().size());
			System.out.println("**********");
			Iterator it = m.getEvents().entrySet().iterator();
			while (it.hasNext()) {
				Event ev = (Event) ((java.util.Map.Entry) it.next()).getValue();
				// Only UnknownEvent entries are printed; every other event is skipped.
				if (!(ev instanceof UnknownEvent))
					continue;
				System.out.println(ev.toString());
			}
		}
	}
}
