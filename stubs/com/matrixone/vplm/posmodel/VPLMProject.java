// Stand-in for the platform's project: its solution, the attribute Solution of the project's object in the
// stand-in database ("" when unset).
package com.matrixone.vplm.posmodel;

import matrix.db.Context;
import matrix.db.Store;

public class VPLMProject {
	private final String _name;

	public VPLMProject(String name) {
		_name = name;
	}

	public String getSolution(Context ctx) {
		Store.Obj project = Store.find("Project", _name, "");
		return project == null ? "" : project.value("Solution");
	}
}
