package etm;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.text.JTextComponent;

/** Finds the components below a container, depth first, as the tests drive the panels. */
public class SwingFind {

  /** Every component of the class below c (a menu's items included), in depth-first order. */
  public static Vector all(Container c, Class type) {
    Vector found = new Vector();
    collect(c, type, found);
    return found;
  }

  /** The first component of the class below c showing the text, any text if null; else null. */
  public static Component first(Container c, Class type, String text) {
    Vector found = all(c, type);
    for (int i = 0; i < found.size(); i++) {
      Component k = (Component) found.get(i);
      if (text == null || text.equals(textOf(k)))
        return k;
    }
    return null;
  }

  private static String textOf(Component k) {
    if (k instanceof AbstractButton)
      return ((AbstractButton) k).getText();
    if (k instanceof JLabel)
      return ((JLabel) k).getText();
    if (k instanceof JTextComponent)
      return ((JTextComponent) k).getText();
    return null;
  }

  private static void collect(Container c, Class type, Vector found) {
    Component[] cs = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
    for (int i = 0; i < cs.length; i++) {
      if (type.isInstance(cs[i]))
        found.add(cs[i]);
      if (cs[i] instanceof Container)
        collect((Container) cs[i], type, found);
    }
  }
}
