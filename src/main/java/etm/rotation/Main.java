/*
 * Starts the rotation module: ModuleMain receives the command-line arguments and has this
 * anonymous subclass build a UIRotation for its frame.
 */
package etm.rotation;

import etm.ModuleBase;
import etm.ModuleMain;

import javax.swing.JFrame;

/**
 * Main does the main. Duh ;)
 */
public class Main {

	public static void main(String args[]) {
        new ModuleMain(args) {
            protected ModuleBase construct(JFrame frame) {
                return new UIRotation("rotation", frame);
            }
        };
	}
}
