/*
 * validateInput returns null for empty text and the text itself otherwise; settingChanged does
 * nothing.
 */
package etm.util.ui;

public class SettingTextField extends AbstractSettingTextField {
	public SettingTextField(String group, String setting) {
		super(group, setting);
	}
	public String validateInput(String oldSetting, String text) {
		if(text.length()==0) return null;
		return text;
	}
	public void settingChanged(String oldSetting, String newSetting) {
	
	}
}
