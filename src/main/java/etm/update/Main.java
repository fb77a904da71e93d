/*
 * Runs the updater standalone: a ModuleMain subclass builds a UIUpdate for its frame.
 */
package etm.update;

import etm.ModuleBase;
import etm.ModuleMain;

import javax.swing.JFrame;

public class Main
{
	public static void main(String[] args)
	{
		new ModuleMain(args)
		{
			protected ModuleBase construct(JFrame frame)
			{
				return new UIUpdate("update", frame);
			}
		};
	}
}
