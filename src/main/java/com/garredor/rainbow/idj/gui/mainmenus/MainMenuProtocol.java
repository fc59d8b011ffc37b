package com.garredor.rainbow.idj.gui.mainmenus;

import com.garredor.rainbow.idj.model.modules.ModuleWrapper;

import java.util.List;

/**
 * Implemented by the main menu fragments. The list may arrive before the menu's views exist, and
 * again on every settings change.
 */
public interface MainMenuProtocol {
	public void loadModuleList(List<ModuleWrapper> moduleList);
}
