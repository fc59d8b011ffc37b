package com.garredor.rainbow.idj.gui.mainmenus;

import com.garredor.rainbow.idj.model.modules.ModuleWrapper;

/**
 * Implemented by the activity hosting a main menu: the menu hands it the module the user tapped.
 */
public interface MainMenuDelegate {
	public void moduleWasSelected(ModuleWrapper module);
}
