/*
 * Entry point that creates a ModuleMain from the command-line arguments, whose construct hook
 * builds the "explorer" UIExplorer on the given frame.
 */
package etm.explorer;

import etm.ModuleBase;
import etm.ModuleMain;

import javax.swing.JFrame;

public class Main
{
	public static void main(String args[])
	{
		new ModuleMain(args)
		{
			protected ModuleBase construct(JFrame frame)
			{
				return new UIExplorer("explorer", frame);
			}
		};
	}
}
