package com.garredor.rainbow.idj.gui.modules;

import com.garredor.rainbow.idj.gui.section.ListActivity;

/**
 * Classe representant un Module de Liste.
 */
public class ListModuleActivity extends ListActivity {
}
