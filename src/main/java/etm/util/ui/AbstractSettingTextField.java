/*
 * Binds a text field to one string entry in a named Settings group. loadSetting fills the field
 * from the group, creating the group and storing a default if needed. Document events mark the
 * text as edited, and losing focus writes the edited text back. Subclasses decide through
 * validateInput whether a new value is accepted and react through settingChanged after it is
 * stored. The ignoreChanges flag keeps programmatic setText calls from counting as user edits, so
 * loading a value never triggers a write on the next focus loss.
 */
package etm.util.ui;

import etm.util.Settings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class AbstractSettingTextField extends JTextField
implements DocumentListener, FocusListener
{

	protected String group;
	protected String setting;

	/**
	 * ignoreChanges is set only while one of the setText methods below runs; textChanged records
	 * user edits since the last commit on focus loss.
	 */
	protected boolean ignoreChanges = false;
	protected boolean textChanged = false;

	public AbstractSettingTextField(String group, String setting)
	{
		this.group = group;
		this.setting = setting;

		this.getDocument().addDocumentListener(this);
		addFocusListener(this);
	}

	/**
	 * With ignore set, the document events fired by super.setText see ignoreChanges and leave
	 * textChanged alone; the flag is cleared afterwards either way, so a call with ignore false
	 * counts as an edit.
	 */
	public void setText(String text, boolean ignore)
	{
		if(ignore)
			ignoreChanges = true;

		super.setText(text);
		ignoreChanges = false;
	}

	/**
	 * Reloads the stored value without marking an edit; unlike loadSetting it does not create the
	 * group first.
	 */
	public void setText()
	{
		ignoreChanges = true;

		super.setText(
			(String)Settings.getGroup(group).get(setting));

		ignoreChanges = false;
	}

	public abstract String validateInput(String oldValue, String newValue);

	public abstract void settingChanged(String oldValue, String newValue);

	/**
	 * A stored value always wins over defaultValue: the default is copied into the group only when
	 * the entry is missing, and with no default the field is cleared and nothing is stored.
	 */
	public void loadSetting(String defaultValue)
	{
		if(Settings.getGroup(group) == null)
			Settings.addGroup(group, new Hashtable());

		Hashtable h = Settings.getGroup(group);

		String value = (String)h.get(setting);

		if(value == null)
		{
			if(defaultValue == null)
			{
				setText("", true);
				return;
			}

			value = new String(defaultValue);
			h.put(setting, value);
		}

		setText(value, true);
		// Puts the caret at the start so a long value is shown from its beginning.
		setCaretPosition(0);
	}

	public void loadSetting()
	{
		loadSetting(null);
	}

	public void insertUpdate(DocumentEvent e)
	{
		if(ignoreChanges)
			return;

		textChanged = true;
	}

	public void removeUpdate(DocumentEvent e)
	{
		if(ignoreChanges)
			return;

		textChanged = true;
	}

	public void changedUpdate(DocumentEvent e) { }

	public void focusGained(FocusEvent e) { }

	public void focusLost(FocusEvent e)
	{
		// Only runs when an edit happened since the last commit; the flag is cleared first so a
		// rejected edit or a second focus loss does not commit again.
		if(!textChanged)
			return;
		
		textChanged = false;

		String old = (String)Settings.getGroup(group).get(setting);
		String text = getText();

		text = validateInput(old, text);

		// A null from validateInput rejects the edit: the stored text is put back without marking
		// a new edit.
		if(text == null)
		{
			setText(old, true);
			return;
		}

		// The new value is stored before settingChanged runs, so the hook already finds it in the
		// group.
		Settings.getGroup(group).remove(setting);
		Settings.getGroup(group).put(setting, text);

		settingChanged(old, text);
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}

}
